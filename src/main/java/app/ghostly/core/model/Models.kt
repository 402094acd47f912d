/*
 * Defines the pool identifiers and guesses a server's pool from its name. guessPool checks the
 * public reserve pattern first, then whitelist or LTE hints, and within the whitelist picks wl2
 * when the name mentions hysteria or hy2.
 */
package app.ghostly.core.model

import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlin.text.contains

const val POOL_WL = "wl"
const val POOL_WL2 = "wl2"
const val POOL_REG = "reg"
const val POOL_RESERVE = "reserve"

private val publicReserveName =
    Regex("""(?:^|\s)Резерв\s+\d+\s*·\s*Может не работать$""", RegexOption.IGNORE_CASE)
private val lteName = Regex("""\bLTE\b""", RegexOption.IGNORE_CASE)

/** Guesses the pool from a server name; null when the name gives no hint. */
fun guessPool(name: String): String? = when {
    // This is checked first, so a reserve-style name that also holds whitelist words still maps to
    // reserve.
    publicReserveName.containsMatchIn(name) -> POOL_RESERVE
    name.lowercase().let {
        (it.contains("бел") && it.contains("спис")) || it.contains("whitelist") || it.contains("white list") ||
            lteName.containsMatchIn(it)
    } ->
        if (name.lowercase().let { it.contains("hysteria") || it.contains("hy2") }) POOL_WL2 else POOL_WL
    else -> null
}

const val MIHOMO_PROFILE = "mihomo"
