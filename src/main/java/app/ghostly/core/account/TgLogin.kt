package app.ghostly.core.account

import kotlinx.serialization.Serializable

/** A started Telegram sign-in: [code] and [poll] for polling, [ttl] in seconds, links to open. */
@Serializable
data class TgLogin(
    val code: String = "",
    val poll: String = "",
    val ttl: Long = 0,
    val web: String = "",
    val tg: String = "",
)
