/*
 * Resolves the server hostnames named in a config over DNS-over-HTTPS and returns a copy with
 * those hosts replaced by IPs. The names are resolved concurrently, each through a shared
 * per-process cache of fresh and stale IPs. On a cache miss the endpoints are tried in turn, and
 * only public IPv4 answers are accepted.
 */
package app.ghostly.desktop

import app.ghostly.core.xray.ServerAddressPin
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pins the server hostnames of a config to IPs resolved over DNS-over-HTTPS,
 * with a hard budget — if resolution runs past 6 s, only cached IPs are used,
 * and any failure launches the config unpinned. DoH endpoints are queried by
 * literal IP so resolving them needs no DNS.
 */
object DohResolver {

    /**
     * Tried strictly in list order; the first endpoint that yields a usable answer ends the loop.
     * The `ghostly.doh` property (comma-separated URL prefixes) replaces the list.
     */
    private val ENDPOINTS = System.getProperty("ghostly.doh")?.split(',') ?: listOf(
        "https://1.1.1.1/dns-query?type=A&name=",     // Cloudflare
        "https://8.8.8.8/resolve?type=A&name=",       // Google
        "https://1.0.0.1/dns-query?type=A&name=",     // Cloudflare secondary
    )

    /**
     * Both times are epoch milliseconds: the fresh time skips the network, the stale time is a
     * fallback after every endpoint fails.
     */
    private class Entry(val ip: String, val freshUntil: Long, val staleUntil: Long)

    // IPs persist for the process lifetime so reconnects don't re-query.
    // Growth is bounded by the number of distinct hostnames the app ever sees.
    private val cache = ConcurrentHashMap<String, Entry>()

    /**
     * Built on first use and reused for every query; redirects are refused, so a non-200 reply
     * simply fails that endpoint.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(2500))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }

    /**
     * Short TTLs are raised to five minutes: a 60 s TTL gives max(300000, 60000) = 300000 ms of
     * freshness.
     */
    private const val MIN_TTL_MS = 5 * 60 * 1000L
    private const val STALE_MS = 24 * 60 * 60 * 1000L

    // ───────── public ─────────

    suspend fun pin(config: JsonObject): JsonObject {
        return runCatching {
            val names = ServerAddressPin.names(config)
            if (names.isEmpty()) return config
            // On timeout the fallback takes any cached IP without checking its fresh or stale
            // time, and uncached names are left out.
            val resolved = withTimeoutOrNull(6000L) { resolveAll(names) }
                ?: names.mapNotNull { n -> cache[n]?.let { n to it.ip } }.toMap()
            ServerAddressPin.apply(config, resolved)
        }.getOrDefault(config)
    }

    // ───────── internals ─────────

    private suspend fun resolveAll(names: Set<String>): Map<String, String> = coroutineScope {
        // Each name resolves in parallel; names that resolve to null are dropped, so
        // ServerAddressPin.apply gets only the names that succeeded.
        names.map { async(Dispatchers.IO) { resolve(it)?.let { ip -> it to ip } } }
            .awaitAll().filterNotNull().toMap()
    }

    internal suspend fun resolve(name: String): String? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        cache[name]?.takeIf { it.freshUntil > now }?.let { return@withContext it.ip }
        for (base in ENDPOINTS) {
            // An exception or a null answer from one endpoint moves on to the next.
            val (ip, ttlS) = runCatching { query(base, name) }.getOrNull() ?: continue
            val fresh = now + maxOf(MIN_TTL_MS, ttlS * 1000)
            cache[name] = Entry(ip, fresh, now + STALE_MS)
            return@withContext ip
        }
        // Reached only when every endpoint failed; an IP is reused if its last success was within
        // 24 hours.
        cache[name]?.takeIf { it.staleUntil > now }?.let { return@withContext it.ip }
        null
    }

    private fun query(base: String, name: String): Pair<String, Long>? {
        val req = HttpRequest.newBuilder(
            URI.create(base + URLEncoder.encode(name, Charsets.UTF_8)),
        ).header("accept", "application/dns-json")
            .timeout(Duration.ofMillis(2500))
            .GET()
            .build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        if (res.statusCode() != 200) return null
        val body = Json.parseToJsonElement(res.body()).jsonObject
        // A reply with no Answer array, as for an unknown name, gives no result.
        val answers = body["Answer"] as? JsonArray ?: return null
        return answers
            .map { it.jsonObject }
            .filter { it["type"]?.jsonPrimitive?.int == 1 }
            .mapNotNull { a ->
                val ip = a["data"]?.jsonPrimitive?.content ?: return@mapNotNull null
                // A missing or non-numeric TTL counts as 300 s.
                val ttl = a["TTL"]?.jsonPrimitive?.content?.toLongOrNull() ?: 300L
                (ip to ttl).takeIf { isPublic(ip) }
            }
            .firstOrNull()
    }

    internal fun isPublic(ip: String): Boolean {
        // The text must be exactly four numeric octets in 0..255: "1.2.3" and "a.1.2.3" both fail
        // here.
        val p = ip.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 && it.all { b -> b in 0..255 } }
            ?: return false
        return !(p[0] == 0 || p[0] == 10 || p[0] == 127 || p[0] >= 224 ||
                (p[0] == 100 && p[1] in 64..127) ||
                (p[0] == 169 && p[1] == 254) ||
                (p[0] == 172 && p[1] in 16..31) ||
                (p[0] == 192 && p[1] == 168) ||
                (p[0] == 198 && p[1] in 18..19))
    }
}
