package app.ghostly.core.vpn

import app.ghostly.core.model.Server
import app.ghostly.i18n.tr

/** Latency measurement through a backend: several samples settled into one figure. */
object Probe {
    /** [Latency.SAMPLES] probes of [url]; null when the backend can't probe (first answer null). */
    suspend fun measure(url: String, probe: suspend (String) -> Long?): Long? {
        val first = probe(url) ?: return null
        return Latency.settle(listOf(first) + (2..Latency.SAMPLES).map { probe(url) ?: -1L })
    }

    /** One latency figure per server through [pingMany] (-1 when nothing answered). */
    suspend fun measureServers(
        servers: List<Server>,
        url: String,
        pingMany: suspend (List<Server>, String, (String, Long) -> Unit) -> Unit,
        onResult: (String, Long?) -> Unit,
    ) = pingMany(servers, url) { id, ms -> onResult(id, ms) }
}

/** Turns the tail of a core's log into a message for the user. */
object CoreErrors {
    fun describe(tail: List<String>, tunMode: Boolean): String {
        val text = tail.joinToString("\n")
        val low = text.lowercase()
        return when {
            "address already in use" in low || "only one usage of each socket address" in low ->
                tr("порт уже занят другой программой")
            tunMode && ("operation not permitted" in low || "access is denied" in low || "permission" in low) ->
                tr("для режима TUN нужны права администратора")
            "config" in low && ("failed" in low || "error" in low) ->
                tr("ядро не приняло конфигурацию")
            else -> tail.lastOrNull { it.isNotBlank() }?.trim()?.take(200) ?: tr("ядро завершилось без объяснений")
        }
    }
}
