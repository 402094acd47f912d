/*
 * Serializable notices reply; missing fields decode as false and an empty list.
 */
package app.ghostly.core.notice

import kotlinx.serialization.Serializable

@Serializable
private data class NoticesReply(
    val ok: Boolean = false,
    val notices: List<Notice> = emptyList(),
)
