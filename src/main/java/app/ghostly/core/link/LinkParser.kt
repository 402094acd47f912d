/*
 * Reads share links and subscription bodies into servers. Every link is first split into a Link
 * (protocol, address, secret and its query parameters); the xray outbound and the mihomo proxy are
 * both built from that one form, so the two cores see the same server.
 */
package app.ghostly.core.link

import app.ghostly.core.jsonX
import app.ghostly.core.model.ProfileContent
import app.ghostly.core.model.Server
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.yaml.snakeyaml.Yaml

/**
 * Turns a pasted or downloaded profile body into a ProfileContent. parse chooses between a mihomo
 * config (YAML or JSON), a whole xray JSON config and a list of share links, and input it cannot
 * read gives an empty server list rather than an exception. For share links, server takes each
 * line through split, hashes the raw link into the server id and attaches the xray outbound built
 * by outbound and stream. mihomoProxy is called later with a stored Server and splits its saved
 * link again, so a server without a link gets no proxy. unique then drops repeated ids and numbers
 * repeated names.
 */
object LinkParser {
    /**
     * Protocol ids mihomo cannot run. A link on xray's own HTTP transports carries the transport as
     * its protocol (its outbound still says vless/vmess/trojan), so mihomo leaves it to xray.
     */
    val XRAY_ONLY: Set<String> = setOf("xhttp", "splithttp")

    /** Share links one a line, the same in Base64, an xray JSON config or a mihomo config. */
    fun parse(text: String): ProfileContent {
        // The byte-order mark is stripped after trimming, so the "{" check below and the
        // "proxies:" search see the real first character.
        val body = text.trim().removePrefix("\uFEFF")
        // Mihomo configs mostly come as YAML; read into the same JSON form.
        val yaml = if (body.startsWith("{") || !Regex("(?m)^proxies:").containsMatchIn(body)) null
        else runCatching { json(Yaml().load<Any?>(body)) as? JsonObject }.getOrNull()
        // YAML is tried only for bodies that do not start with "{" but have a line beginning
        // "proxies:". If SnakeYAML fails or the top level is not a map, yaml is null and the body
        // falls through to share-link parsing.
        if (yaml != null || body.startsWith("{")) {
            // A body starting with "{" that is not a JSON object returns empty content here and is
            // never read as links.
            val obj = yaml ?: runCatching { jsonX.parseToJsonElement(body).jsonObject }.getOrNull()
                ?: return ProfileContent(emptyList())
            return when {
                // proxies is checked before outbounds, so a config carrying both is read as
                // mihomo, and the config itself is kept in the content.
                obj["proxies"] is JsonArray -> ProfileContent(mihomoServers(obj), obj)
                obj["outbounds"] is JsonArray -> ProfileContent(listOf(configServer(obj)))
                else -> ProfileContent(emptyList())
            }
        }
        // Any "://" in the body means plain links. Otherwise the whole body is decoded as Base64,
        // and a failed decode leaves one empty line, which yields no server.
        val lines = (if ("://" in body) body else decodeBase64(body) ?: "").lines()
        // Blank or unreadable lines become null in server and drop out here.
        return ProfileContent(unique(lines.mapNotNull { server(it.trim()) }))
    }

    /**
     * Converts SnakeYAML's maps, lists and scalars into JSON elements; map keys go through
     * toString, so a numeric key 1 becomes "1".
     */
    private fun json(v: Any?): JsonElement = when (v) {
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to json(x) })
        is List<*> -> JsonArray(v.map(::json))
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        null -> JsonNull
        else -> JsonPrimitive(v.toString())
    }

    /** One share link as a server, or null when it is malformed or of an unknown kind. */
    private fun server(link: String): Server? {
        // split returns null for an unknown scheme but throws on malformed input (require, toInt,
        // bad JSON); runCatching turns both into null.
        val l = runCatching { split(link) }.getOrNull() ?: return null
        // The id hashes the whole link, fragment included, so two links that differ only in name
        // get different ids. On xhttp or splithttp the transport replaces the protocol.
        return Server(
            id = hash(link), name = l.name, protocol = if (l.network in XRAY_ONLY) l.network else l.protocol,
            host = l.host, port = l.port, transport = l.network, security = l.security, link = link,
            outbound = outbound(l),
        )
    }

    /** The mihomo proxy of a link server, named as the server; null when mihomo can't run it. */
    internal fun mihomoProxy(server: Server): JsonObject? {
        // A server whose link is null, or no longer splits, gets no proxy.
        val l = server.link?.let { runCatching { split(it) }.getOrNull() } ?: return null
        if (l.network in XRAY_ONLY) return null
        val q = l.q
        // mihomo's tls switch is also on for reality; the reality keys are added further down.
        val tls = l.security == "tls" || l.security == "reality"
        return buildJsonObject {
            put("name", server.name)
            put("type", l.protocol)
            put("server", l.host)
            put("port", l.port)
            put("udp", true)
            when (l.protocol) {
                "vless", "vmess" -> {
                    put("uuid", l.secret)
                    q["flow"]?.let { put("flow", it) }
                    if (l.protocol == "vmess") {
                        // A missing or non-numeric aid becomes alterId 0.
                        put("alterId", q["aid"]?.toIntOrNull() ?: 0)
                        put("cipher", q["scy"] ?: "auto")
                    }
                    put("tls", tls)
                    q["sni"]?.let { put("servername", it) }
                }
                "trojan" -> { put("password", l.secret); q["sni"]?.let { put("sni", it) } }
                "ss" -> { put("cipher", q["method"]); put("password", l.secret) }
                "hysteria2" -> {
                    put("password", l.secret)
                    q["sni"]?.let { put("sni", it) }
                    // obfs-password is written even when the link lacks it, as JSON null.
                    q["obfs"]?.let { put("obfs", it); put("obfs-password", q["obfs-password"]) }
                }
            }
            // ss and hysteria2 stop here, skipping fingerprint, alpn, reality and network keys.
            // For them only insecure=1 turns on skip-cert-verify, not allowInsecure.
            if (l.protocol == "ss" || l.protocol == "hysteria2") {
                if (q["insecure"] == "1") put("skip-cert-verify", true)
                return@buildJsonObject
            }
            if (q["allowInsecure"] == "1" || q["insecure"] == "1") put("skip-cert-verify", true)
            q["fp"]?.let { put("client-fingerprint", it) }
            // A comma list such as "h2,http/1.1" becomes the array ["h2", "http/1.1"].
            q["alpn"]?.let { a -> putJsonArray("alpn") { a.split(',').forEach { add(JsonPrimitive(it)) } } }
            // With no pbk in the query, public-key is written as JSON null.
            if (l.security == "reality") putJsonObject("reality-opts") {
                put("public-key", q["pbk"]); q["sid"]?.let { put("short-id", it) }
            }
            // httpupgrade is sent as ws with the v2ray-http-upgrade flag. Every other network
            // besides grpc, h2 for example, is written as tcp.
            when (l.network) {
                "ws", "httpupgrade" -> {
                    put("network", "ws")
                    putJsonObject("ws-opts") {
                        put("path", q["path"] ?: "/")
                        q["host"]?.let { h -> putJsonObject("headers") { put("Host", h) } }
                        if (l.network == "httpupgrade") put("v2ray-http-upgrade", true)
                    }
                }
                "grpc" -> {
                    put("network", "grpc")
                    putJsonObject("grpc-opts") { put("grpc-service-name", q["serviceName"] ?: "") }
                }
                else -> put("network", "tcp")
            }
        }
    }

    // ─── share links ─────────────────────────────────────────────────────────

    /** A link taken apart: [secret] is the uuid or password, [q] the query (vmess JSON fields mapped in). */
    private class Link(
        val protocol: String, val host: String, val port: Int, val secret: String, val name: String,
        val q: Map<String, String>,
    ) {
        // hysteria2 always runs over QUIC with TLS.
        val network: String =
            if (protocol == "hysteria2") "quic" else (q["type"] ?: "tcp").lowercase().let { if (it == "raw") "tcp" else it }
        /**
         * A missing security parameter means "none"; values are lowercased, so "TLS" matches "tls"
         * in the checks below.
         */
        val security: String = if (protocol == "hysteria2") "tls" else (q["security"] ?: "none").lowercase().ifEmpty { "none" }
    }

    /**
     * Works on the raw text in order: fragment, then query, then user@host:port. Each part is cut
     * off before the next is read, so a '#' in the name never reaches the query.
     */
    private fun split(link: String): Link? {
        val scheme = link.substringBefore("://", "").lowercase()
        var rest = link.substringAfter("://")
        val name = decode(rest.substringAfter('#', ""))
        rest = rest.substringBefore('#')
        // vmess bodies are Base64 JSON, not URL form, so they skip query parsing.
        if (scheme == "vmess") return vmess(rest, name)
        // Parameters without '=' and those with empty values are dropped; when a key repeats,
        // associate keeps the last value.
        val q = rest.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            .filterValues { it.isNotEmpty() }
        rest = rest.substringBefore('?')
        // Legacy ss links Base64-encode the whole "method:password@host:port"; a trailing slash is
        // removed before decoding.
        if (scheme == "ss" && '@' !in rest) rest = decodeBase64(rest.removeSuffix("/")) ?: return null // legacy form
        require('@' in rest)
        // The last '@' is the split point, so a password containing '@' stays in the user part.
        val user = rest.substringBeforeLast('@')
        // Anything after the first '/' following the host, such as a path, is dropped before host
        // and port are read.
        val (host, port) = hostPort(rest.substringAfterLast('@').substringBefore('/'))
        val protocol = when (scheme) {
            "vless", "trojan", "ss" -> scheme
            "hysteria2", "hy2" -> "hysteria2"
            else -> return null
        }
        // For "aes-256-gcm:pw" the secret is "pw" and "method" becomes "aes-256-gcm"; only the
        // first colon splits, so a password may contain colons.
        val (secret, query) = if (protocol == "ss") {
            // SIP002 puts "method:password" in Base64, the plain form percent-encodes it.
            val mp = if (':' in user) decode(user) else decodeBase64(user) ?: return null
            mp.substringAfter(':') to q + ("method" to mp.substringBefore(':'))
        } else decode(user) to q
        // An empty uuid or password makes the link fail as malformed.
        require(secret.isNotEmpty())
        // Without a fragment name, host "h" and port 443 give the name "h:443".
        return Link(protocol, host, port, secret, name.ifEmpty { "$host:$port" }, query)
    }

    private fun vmess(b64: String, name: String): Link? {
        // Bad Base64 returns null; valid Base64 that is not a JSON object throws and is caught in
        // server.
        val j = jsonX.parseToJsonElement(decodeBase64(b64) ?: return null).jsonObject
        fun s(k: String) = (j[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
        // vmess fields are renamed to share-link query keys so outbound and mihomoProxy read both
        // forms alike. Its "tls" field becomes security, its "type" becomes headerType, and path
        // doubles as serviceName on grpc.
        val q = mapOf(
            "type" to s("net"), "security" to s("tls"), "sni" to s("sni"), "host" to s("host"), "path" to s("path"),
            "serviceName" to s("path").takeIf { s("net") == "grpc" }, "fp" to s("fp"), "alpn" to s("alpn"),
            "aid" to s("aid"), "scy" to s("scy"), "headerType" to s("type"),
        ).filterValues { it != null }.mapValues { it.value!! }
        val host = s("add") ?: return null
        // The port may be a JSON number or a numeric string.
        val port = (j["port"] as? JsonPrimitive)?.let { it.intOrNull ?: it.content.toIntOrNull() } ?: return null
        // The JSON ps name takes precedence over the link fragment.
        return Link("vmess", host, port, s("id") ?: return null, s("ps") ?: name.ifEmpty { "$host:$port" }, q)
    }

    /**
     * "[::1]:443" gives host "::1"; other forms split at the last colon. A missing port fails
     * toInt, and a port outside 1..65535 or an empty host fails require.
     */
    private fun hostPort(hp: String): Pair<String, Int> {
        val host = if (hp.startsWith("[")) hp.substringBefore(']').drop(1) else hp.substringBeforeLast(':')
        val port = hp.substringAfterLast(':').toInt()
        require(host.isNotEmpty() && port in 1..65535)
        return host to port
    }

    // ─── xray outbound ───────────────────────────────────────────────────────

    /** The xray outbound (tag "proxy") of a link; null for hysteria2, which xray doesn't run. */
    private fun outbound(l: Link): JsonObject? {
        val q = l.q
        // vless and vmess describe the server under vnext with a users list; trojan and ss use a
        // flat servers list.
        val settings = when (l.protocol) {
            "vless", "vmess" -> buildJsonObject {
                putJsonArray("vnext") {
                    add(buildJsonObject {
                        put("address", l.host)
                        put("port", l.port)
                        putJsonArray("users") {
                            add(buildJsonObject {
                                put("id", l.secret)
                                if (l.protocol == "vless") {
                                    // vless encryption defaults to "none".
                                    put("encryption", q["encryption"] ?: "none")
                                    q["flow"]?.let { put("flow", it) }
                                } else {
                                    put("alterId", q["aid"]?.toIntOrNull() ?: 0)
                                    put("security", q["scy"] ?: "auto")
                                }
                            })
                        }
                    })
                }
            }
            "trojan", "ss" -> buildJsonObject {
                putJsonArray("servers") {
                    add(buildJsonObject {
                        put("address", l.host)
                        put("port", l.port)
                        if (l.protocol == "ss") put("method", q["method"])
                        put("password", l.secret)
                    })
                }
            }
            else -> return null
        }
        return buildJsonObject {
            put("tag", "proxy")
            // xray calls ss "shadowsocks"; the other protocol names pass through.
            put("protocol", if (l.protocol == "ss") "shadowsocks" else l.protocol)
            put("settings", settings)
            put("streamSettings", stream(l))
        }
    }

    private fun stream(l: Link): JsonObject = buildJsonObject {
        val q = l.q
        put("network", l.network)
        put("security", l.security)
        // Security "none" adds no settings block.
        when (l.security) {
            "tls" -> putJsonObject("tlsSettings") {
                // serverName falls back from sni to the host parameter and then to the server
                // address.
                put("serverName", q["sni"] ?: q["host"] ?: l.host)
                q["fp"]?.let { put("fingerprint", it) }
                q["alpn"]?.let { a -> putJsonArray("alpn") { a.split(',').forEach { add(JsonPrimitive(it)) } } }
                if (q["allowInsecure"] == "1" || q["insecure"] == "1") put("allowInsecure", true)
            }
            "reality" -> putJsonObject("realitySettings") {
                put("serverName", q["sni"] ?: "")
                // Missing reality values become empty strings, and the fingerprint defaults to
                // "chrome".
                put("fingerprint", q["fp"] ?: "chrome")
                put("publicKey", q["pbk"] ?: "")
                put("shortId", q["sid"] ?: "")
                q["spx"]?.let { put("spiderX", it) }
            }
        }
        when (l.network) {
            "ws", "httpupgrade" -> putJsonObject(l.network + "Settings") {
                put("path", q["path"] ?: "/")
                q["host"]?.let { put("host", it) }
            }
            "xhttp", "splithttp" -> putJsonObject(l.network + "Settings") {
                put("path", q["path"] ?: "/")
                q["host"]?.let { put("host", it) }
                q["mode"]?.let { put("mode", it) }
            }
            "grpc" -> putJsonObject("grpcSettings") {
                put("serviceName", q["serviceName"] ?: "")
                // multiMode is set only for mode=multi; any other mode leaves it out.
                if (q["mode"] == "multi") put("multiMode", true)
            }
        }
    }

    // ─── other bodies ────────────────────────────────────────────────────────

    /** A whole xray config as one server; its "proxy" outbound (or the first) gives the address. */
    private fun configServer(config: JsonObject): Server {
        // parse calls this only after checking that outbounds is an array. Non-object entries are
        // skipped, and the outbound tagged "proxy" wins over the first.
        val ob = (config["outbounds"] as JsonArray).mapNotNull { it as? JsonObject }
            .let { obs -> obs.firstOrNull { text(it, "tag") == "proxy" } ?: obs.firstOrNull() }
        val st = ob?.get("settings") as? JsonObject
        // Only the first entry of vnext (vless, vmess) or servers (trojan, ss) gives the address.
        val srv = ((st?.get("vnext") ?: st?.get("servers")) as? JsonArray)?.firstOrNull() as? JsonObject
        val ss = ob?.get("streamSettings") as? JsonObject
        // The id hashes the whole config text, so any edit to the config gives a new id; a missing
        // or non-numeric port becomes 0.
        return Server(
            id = hash(config.toString()), name = text(config, "remarks") ?: "Xray",
            protocol = ob?.let { text(it, "protocol") } ?: "xray", host = srv?.let { text(it, "address") },
            port = (srv?.get("port") as? JsonPrimitive)?.intOrNull ?: 0,
            transport = ss?.let { text(it, "network") }, security = ss?.let { text(it, "security") }, config = config,
        )
    }

    /** The proxies of a mihomo config as servers (no outbound, no link); protocol is the proxy type. */
    private fun mihomoServers(config: JsonObject): List<Server> =
        (config["proxies"] as JsonArray).mapNotNull { p ->
            val o = p as? JsonObject ?: return@mapNotNull null
            // Proxies without a string name are skipped. The id depends on the name alone, so two
            // proxies with the same name share an id.
            val name = text(o, "name") ?: return@mapNotNull null
            // security is "reality" when reality-opts is present, otherwise "tls" only when the
            // tls value's JSON text is exactly true.
            Server(
                id = hash("mihomo:$name"), name = name, protocol = text(o, "type") ?: "",
                host = text(o, "server"), port = (o["port"] as? JsonPrimitive)?.intOrNull ?: 0,
                transport = text(o, "network"),
                security = if (o["reality-opts"] != null) "reality" else if (o["tls"]?.toString() == "true") "tls" else null,
            )
        }

    // ─── helpers ─────────────────────────────────────────────────────────────

    /** Repeated names get " 2", " 3"…, so each server's name also names its mihomo proxy. */
    private fun unique(servers: List<Server>): List<Server> {
        // distinctBy keeps the first server of each id, then names are counted in order: three
        // servers named "A" become "A", "A 2" and "A 3".
        val seen = HashMap<String, Int>()
        return servers.distinctBy { it.id }.map { s ->
            val n = (seen[s.name] ?: 0) + 1
            seen[s.name] = n
            if (n == 1) s else s.copy(name = "${s.name} $n")
        }
    }

    /**
     * Only string primitives count; a numeric value such as a port returns null here.
     */
    private fun text(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** Percent-decoding that leaves '+' alone (Base64 keys and passwords carry it). */
    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(s)

    /** Standard or URL-safe Base64, padded or not; null when [s] is not Base64. */
    internal fun decodeBase64(s: String): String? = runCatching {
        // Whitespace and padding are removed, URL-safe '-' and '_' are mapped back, and padding is
        // restored to a multiple of four. For example, a 6-character body is padded to 8.
        val t = s.filterNot { it.isWhitespace() }.trimEnd('=')
        // Invalid Base64 throws and becomes null; any valid Base64 decodes to some string, even
        // when the bytes are not text.
        String(Base64.getDecoder().decode(t.replace('-', '+').replace('_', '/').padEnd((t.length + 3) / 4 * 4, '=')))
    }.getOrNull()

    /**
     * Only the first 8 bytes of the SHA-256 digest are kept, giving a 16-character lowercase hex
     * id.
     */
    internal fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
}
