/*
 * Classifies the network by starting a TLS probe for every host in both lists at once, counting
 * positive results per list and mapping the two counts to a mode.
 */
package app.ghostly.core.vpn

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Probes reachability of Russian and foreign hosts to classify the network:
 * foreign hosts reachable means open access, only Russian hosts reachable
 * means a whitelist, nothing reachable means offline.
 */
object NetProbe {

    // Russian hosts, expected to stay reachable under a whitelist.
    val RUSSIAN = listOf("ya.ru", "vk.ru")

    // Foreign hosts, reachable only when access is open.
    val FOREIGN = listOf("www.google.com", "one.one.one.one", "www.wikipedia.org")

    const val TIMEOUT_MS = 3_500

    /** Pure mapping from probe outcomes to a mode. */
    fun classify(russianOk: Int, foreignOk: Int): NetMode = when {
        // Checked first, so counts (2, 1) give OPEN; only (n>0, 0) gives WHITELIST.
        foreignOk > 0 -> NetMode.OPEN
        russianOk > 0 -> NetMode.WHITELIST
        else -> NetMode.OFFLINE
    }

    /** Runs both probe sets concurrently; a host counts as reachable when [tls] returns a positive value. */
    suspend fun run(tls: suspend (host: String, timeoutMs: Int) -> Long): NetMode = coroutineScope {
        val ru = RUSSIAN.map { async { tls(it, TIMEOUT_MS) > 0 } }
        val fr = FOREIGN.map { async { tls(it, TIMEOUT_MS) > 0 } }
        // Every probe is already running, so awaiting them in order waits only as long as the
        // slowest one.
        val russianOk = ru.count { it.await() }
        val foreignOk = fr.count { it.await() }
        classify(russianOk, foreignOk)
    }
}
