/*
 * Serializable notice button whose label, when absent, defaults to a translated string; its link
 * is optional.
 */
package app.ghostly.core.notice

import app.ghostly.i18n.tr
import kotlinx.serialization.Serializable

@Serializable
data class NoticeButton(
    val text: String = tr("Открыть"),
    val url: String? = null,
)
