/*
 * Serializable model of one traffic pool, deriving a translated display title and a whitelist flag
 * from its id.
 */
package app.ghostly.core.model

import app.ghostly.i18n.tr
import kotlinx.serialization.Serializable

/**
 * Пул трафика: идентификатор, израсходованный и общий объём,
 * а также остаток докупленных ГБ ([topupLeftGb]).
 */
@Serializable
data class TrafficPool(
    val id: String,
    val used: Long,
    val total: Long,
    val topupLeftGb: Int = 0,
) {
    /**
     * Ids "wl" and "wl2" get whitelist titles, and any other id falls back to the regular-servers
     * title.
     */
    val title: String
        get() = when (id) {
            "wl" -> tr("Белые списки")
            "wl2" -> tr("Белые списки 2")
            else -> tr("Обычные серверы")
        }

    /**
     * Matches exactly the two ids that title treats as whitelists, so both checks must change
     * together.
     */
    val isWhitelist: Boolean get() = id == "wl" || id == "wl2"
}
