/*
 * Serializable record of an Int delta, type, optional note and Long ts.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class HistoryItem(
    val delta: Int = 0,
    val type: String = "",
    val note: String? = null,
    val ts: Long = 0L,
)
