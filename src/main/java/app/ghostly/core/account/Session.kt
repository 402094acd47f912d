package app.ghostly.core.account

import kotlinx.serialization.Serializable

/** A signed-in session of the account; [current] is this app's own. */
@Serializable
data class Session(
    val id: String = "",
    val ua: String = "",
    val ip: String = "",
    val last: Long = 0,
    val current: Boolean = false,
)
