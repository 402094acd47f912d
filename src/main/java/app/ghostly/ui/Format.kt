/*
 * Text forms of numbers shared by the screens.
 */
package app.ghostly.ui

import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Format {
    private val UNITS = listOf("{0} КБ", "{0} МБ", "{0} ГБ", "{0} ТБ")

    /** A byte count in binary units: "512 Б", "1.5 КБ", "11.8 МБ". */
    fun bytes(n: Long): String {
        if (n < 1024) return tr("{0} Б", n)
        var v = n / 1024.0
        var i = 0
        while (v >= 1024 && i < UNITS.lastIndex) {
            v /= 1024
            i++
        }
        return tr(UNITS[i], String.format(Locale.ROOT, "%.1f", v))
    }

    /** A moment ([ms] of the epoch) as a local date in [pattern]. */
    fun date(ms: Long, pattern: String = "dd.MM.yyyy"): String =
        DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(ms))

    /** The plural form of the word for [n] in the current language. */
    fun plural(n: Int, one: String, few: String, many: String): String = L10n.plural(n.toLong(), one, few, many)
}
