/*
 * Orders fallback servers after a connection failure. Penalties map a server id to the time it
 * failed, and active keeps only the entries younger than PENALTY_MS. rank drops penalized, failed
 * and auto entries and collects the hosts and flag pairs of dead servers through entry and
 * country. It then sorts the rest by auto priority, by how many traits they share with dead
 * servers, by health bucket, and by latency of the last good ping.
 */
package app.ghostly.core.vpn

import app.ghostly.core.model.Ping
import app.ghostly.core.model.Server

/** Failover policy: picks the order in which servers are tried after a failure. */
object Failover {

    /** A failed server is skipped for this long. */
    const val PENALTY_MS = 10L * 60_000

    /** A probe result newer than this is trusted by [health]. */
    const val FRESH_MS = 2L * 60_000

    /** Batch size for probing candidates. */
    const val BATCH = 6

    /** Normalized host key for endpoint dedupe, or null when the server has no host. */
    fun entry(s: Server): String? =
        s.host?.trim()?.lowercase()?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotEmpty() }

    /** Flag emoji pair ("🇯🇵") from the name, for country dedupe. Null if none. */
    fun country(s: Server): String? {
        val n = s.name
        var i = 0
        // Each match needs four chars, two surrogate pairs, so i stops three short of the end; a
        // name starting with a flag matches at i = 0 and returns chars 0 to 3.
        while (i + 3 < n.length) {
            if (isRegional(n, i) && isRegional(n, i + 2)) {
                return n.substring(i, i + 4)
            }
            i++
        }
        return null
    }

    // True if a regional indicator symbol (surrogate pair U+1F1E6..U+1F1FF) starts at i.
    private fun isRegional(s: String, i: Int): Boolean =
        s[i] == '\uD83C' && s[i + 1] in '\uDDE6' until '\uDE00'

    /** Still-active penalties (expired ones dropped). */
    fun active(penalties: Map<String, Long>, now: Long): Map<String, Long> =
        penalties.filterValues { now - it in 0 until PENALTY_MS }

    /**
     * Try-list in failover order: not penalized, not the failed server, not an auto entry.
     * Sorted by auto priority, then by sharing an endpoint or country with a dead server,
     * then by health (fresh success, stale success, unknown or stale failure, fresh
     * failure), then by latency of the last successful ping.
     */
    fun rank(
        candidates: List<Server>,
        failed: Server?,
        pings: Map<String, Ping>,
        penalties: Map<String, Long>,
        now: Long,
    ): List<Server> {
        // A timestamp later than now gives a negative age, so that penalty does not count as
        // active.
        val penalized = active(penalties, now).keys
        // Endpoints of penalized servers and of the failed server itself.
        val deadEntries = (candidates.filter { it.id in penalized } + listOfNotNull(failed))
            .mapNotNull { entry(it) }.toSet()
        // Countries of penalized servers and of the failed server itself.
        val deadCountries = (candidates.filter { it.id in penalized } + listOfNotNull(failed))
            .mapNotNull { country(it) }.toSet()

        // sortedWith is stable, so servers tied on every key keep their input order; a missing or
        // failed ping sorts last on latency through Long.MAX_VALUE.
        return candidates
            .filter { it.id !in penalized && it.id != failed?.id }
            // Smart Connect (auto) entries are never candidates themselves.
            .filter { !it.isAuto }
            .sortedWith(
                compareBy(
                    { it.autoPriority },
                    { s ->
                        // One point each for a dead endpoint and a dead country.
                        var bad = 0
                        // The score runs from 0 to 2, so a server on the failed host with the same
                        // flag scores 2 and sorts after any score-0 server of equal priority.
                        if (entry(s)?.let { it in deadEntries } == true) bad++
                        if (country(s)?.let { it in deadCountries } == true) bad++
                        bad
                    },
                    { health(pings[it.id], now) },
                    { pings[it.id]?.takeIf(Ping::ok)?.ms ?: Long.MAX_VALUE },
                ),
            )
    }

    /**
     * Lower is healthier; with FRESH_MS = 120000, a success 90000 ms old gives 0, while a failure
     * 200000 ms old gives 2, the same as having no ping.
     */
    private fun health(p: Ping?, now: Long): Int {
        val fresh = p != null && now - p.at <= FRESH_MS
        return when {
            p == null -> 2
            p.ok && fresh -> 0
            p.ok -> 1
            fresh -> 3
            else -> 2
        }
    }
}
