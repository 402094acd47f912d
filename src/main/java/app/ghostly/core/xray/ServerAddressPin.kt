/*
 * Rewrites an xray config so that outbound servers are dialled by IP while still presenting their
 * domain name. `names` walks the outbounds that are not skipped and collects the domains to
 * resolve. The caller maps each domain to an IP and passes that map to `apply`, which rebuilds
 * each outbound through `pinOutbound` and then `keepName`. Every step builds new JsonObjects
 * rather than editing the input, and both paths use the same `SKIP` set.
 */
package app.ghostly.core.xray

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pins outbound server **addresses** to pre-resolved IPs in an xray config.
 *
 * Each server domain in [ips] is replaced by its IP literal, and the original domain is kept in the
 * stream settings as the TLS server name / transport host so the connection still presents the name.
 */
object ServerAddressPin {

    /**
     * Outbound protocols that are never pinned; their `address` fields, if any, are left untouched.
     */
    private val SKIP = setOf("freedom", "blackhole", "dns", "loopback")

    /**
     * True if [host] is a domain worth resolving (as opposed to an IPv4/IPv6 literal or `localhost`).
     */
    fun isDomain(host: String): Boolean {
        // A colon means an IPv6 literal such as "::1", so it is rejected along with empty and
        // `localhost`.
        if (host.isEmpty() || host == "localhost" || ':' in host) return false
        if (host.all { it.isDigit() || it == '.' }) return false // IPv4 literal
        // Single-label names such as "myhost" are not resolved.
        return '.' in host
    }

    /**
     * Every non-literal server domain referenced by [config]'s non-skipped outbounds (`vnext`,
     * `servers` and a settings-level `address`), deduplicated in stable order.
     */
    fun names(config: JsonObject): Set<String> {
        // Keeps first-seen order and drops a domain shared by several outbounds.
        val out = LinkedHashSet<String>()
        for (ob in outbounds(config)) for (s in serverObjects(ob)) {
            // A missing or non-string address is skipped.
            val a = str(s, "address") ?: continue
            if (isDomain(a)) out += a
        }
        return out
    }

    /**
     * Rewrites every server `address` present in [ips] (domain → IP literal) and preserves the
     * TLS SNI / transport Host by writing the original domain into the stream settings. Literal
     * addresses and skipped outbounds are untouched. Returns the config unchanged when [ips] is empty
     * or no `outbounds` array exists.
     */
    fun apply(config: JsonObject, ips: Map<String, String>): JsonObject {
        // With an empty map, the same instance is returned.
        if (ips.isEmpty()) return config
        val outbounds = config["outbounds"] as? JsonArray ?: return config
        // Non-object entries stay at their original index.
        val pinned = JsonArray(
            outbounds.map { (it as? JsonObject)?.let { ob -> pinOutbound(ob, ips) } ?: it },
        )
        // Replaces only the `outbounds` key and keeps every other top-level key.
        return JsonObject(config + ("outbounds" to pinned))
    }

    // ─── internals ───────────────────────────────────────────────────────────

    private fun outbounds(config: JsonObject): List<JsonObject> =
        ((config["outbounds"] as? JsonArray) ?: JsonArray(emptyList()))
            .mapNotNull { it as? JsonObject }
            .filterNot { str(it, "protocol") in SKIP }

    /** Server objects reachable from one outbound: `vnext`, `servers` and the settings object itself. */
    private fun serverObjects(ob: JsonObject): List<JsonObject> {
        val st = ob["settings"] as? JsonObject ?: return emptyList()
        val vnext = ((st["vnext"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { it as? JsonObject }
        val srv = ((st["servers"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { it as? JsonObject }
        // A settings-level `address` makes the settings object itself count as a server.
        val quic = if (st["address"] != null) listOf(st) else emptyList()
        return vnext + srv + quic
    }

    private fun pinOutbound(ob: JsonObject, ips: Map<String, String>): JsonObject {
        // `apply` reaches this without the filter in `outbounds`, so skipped protocols are checked
        // again here.
        if (str(ob, "protocol") in SKIP) return ob
        val st = ob["settings"] as? JsonObject ?: return ob

        // The first pinned domain becomes the name kept in the stream settings.
        var resolved: String? = null
        fun pin(o: JsonObject): JsonObject {
            val a = str(o, "address") ?: return o
            val ip = ips[a] ?: return o
            // The first match wins, in the order settings-level address, then `vnext`, then
            // `servers`. If `vnext` holds b.com and `servers` holds c.com, and both are pinned,
            // the kept name is b.com.
            resolved = resolved ?: a
            return JsonObject(o + ("address" to JsonPrimitive(ip)))
        }
        fun pinList(key: String): Pair<String, JsonArray>? {
            val arr = st[key] as? JsonArray ?: return null
            return key to JsonArray(arr.map { (it as? JsonObject)?.let { o -> pin(o) } ?: it })
        }

        var newSt = pin(st) // settings-level `address`
        // Starts from the already-pinned settings, so a rewritten settings-level address survives
        // when the arrays are replaced.
        listOfNotNull(pinList("vnext"), pinList("servers")).forEach { (k, v) -> newSt = JsonObject(newSt + (k to v)) }

        // If no address was in `ips`, the original outbound is returned untouched, without an
        // added streamSettings.
        val host = resolved ?: return ob
        val newSs = keepName(ob["streamSettings"] as? JsonObject, host)
        // `streamSettings` is always written here, and it is created if it was absent.
        return JsonObject(ob + ("settings" to newSt) + ("streamSettings" to newSs))
    }

    /**
     * Writes the original domain [host] into the active transport's `serverName`/`host` so the TLS SNI
     * and transport Host are unchanged when the numeric `address` no longer carries the name. Only fills
     * keys that are absent or empty.
     */
    private fun keepName(ss: JsonObject?, host: String): JsonObject {
        // A missing streamSettings starts empty, so with no TLS and no listed network an empty
        // object results.
        var s = ss ?: JsonObject(emptyMap())

        fun fill(section: String, key: String) {
            val sec = s[section] as? JsonObject ?: JsonObject(emptyMap())
            // A non-empty value already set is kept, so an explicit SNI or host wins over the
            // pinned domain.
            if (str(sec, key).isNullOrEmpty()) {
                s = JsonObject(s + (section to JsonObject(sec + (key to JsonPrimitive(host)))))
            }
        }

        if (str(s, "security") == "tls") fill("tlsSettings", "serverName")
        when (str(s, "network")) {
            "ws" -> {
                // Fill is skipped if either `host` or a Host header (any case) is already present.
                val wsHasHost = (s["wsSettings"] as? JsonObject)?.let { str(it, "host") }.isNullOrEmpty().not()
                val hasHeaderHost = (s["wsSettings"] as? JsonObject)?.let { ws -> hasHostHeader(ws) } ?: false
                if (!wsHasHost && !hasHeaderHost) fill("wsSettings", "host")
            }
            "httpupgrade" -> fill("httpupgradeSettings", "host")
            // Use an existing splithttpSettings section, otherwise xhttpSettings.
            "splithttp", "xhttp" -> fill(if (s["splithttpSettings"] != null) "splithttpSettings" else "xhttpSettings", "host")
        }
        return s
    }

    private fun hasHostHeader(ws: JsonObject): Boolean {
        val headers = ws["headers"] as? JsonObject ?: return false
        return headers.keys.any { it.equals("host", ignoreCase = true) }
    }

    /**
     * Only string primitives count, so a numeric or boolean `address` reads as null.
     */
    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
