/*
 * Builds the xray configs the app runs: the session (in-app SOCKS inbound with the loopback
 * credentials, the OS-traffic HTTP inbound, routing by the settings and the extra proxies, and the
 * stats API the traffic meter reads) and the short probe config used to ping an idle server.
 */
package app.ghostly.core.xray

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.ExtraProxyType
import app.ghostly.core.model.RoutingMode
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.LoopbackAuth
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object XrayConfigBuilder {
    /** Private, loopback and link-local ranges: never sent through the proxy. */
    val LOCAL_NETS = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16", "100.64.0.0/10",
        "::1/128", "fc00::/7", "fe80::/10",
    )

    /** The home region's domains, sent direct in [RoutingMode.SMART]. */
    val HOME_DOMAINS = listOf("ru", "su", "xn--p1ai")

    /**
     * The server's outbound tagged "proxy": a link server's own, or the "proxy" (else the first)
     * outbound of a raw config; null for servers xray can't run.
     */
    fun proxyOutbound(server: Server): JsonObject? {
        val ob = server.outbound ?: (server.config?.get("outbounds") as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.let { obs -> obs.firstOrNull { (it["tag"] as? JsonPrimitive)?.content == "proxy" } ?: obs.firstOrNull() }
        return ob?.let { tagged(it, "proxy") }
    }

    /**
     * The session config. A raw-config server's config is the base with its inbounds replaced and
     * its routing kept; a link server gets its outbound, direct and block, routed by the settings.
     * An [apiPort] above 0 adds the stats API (outbound byte counters) on that loopback port.
     */
    fun session(
        server: Server, settings: AppSettings, appPort: Int, osHttpPort: Int, extras: List<ExtraProxy> = emptyList(),
        apiPort: Int = 0,
    ): JsonObject {
        val ready = extras.filter { it.ready }
        val inbounds = buildJsonArray {
            add(socksIn("app", appPort, LoopbackAuth.user, LoopbackAuth.pass))
            if (osHttpPort > 0) add(inbound("os", "http", osHttpPort, null, null))
            ready.forEach { e ->
                val (user, pass) = if (e.auth) e.user to e.pass else null to null
                add(if (e.type == ExtraProxyType.SOCKS) socksIn(extraTag(e), e.port, user, pass) else inbound(extraTag(e), "http", e.port, user, pass))
            }
            if (apiPort > 0) addJsonObject {
                put("tag", "api")
                put("listen", "127.0.0.1")
                put("port", apiPort)
                put("protocol", "dokodemo-door")
                putJsonObject("settings") { put("address", "127.0.0.1") }
            }
        }
        val base = server.config
        val own = if (base != null) {
            (base["outbounds"] as? JsonArray).orEmpty().toList()
        } else {
            listOfNotNull(
                proxyOutbound(server),
                buildJsonObject { put("tag", "direct"); put("protocol", "freedom") },
                buildJsonObject { put("tag", "block"); put("protocol", "blackhole") },
            )
        }
        val outbounds = JsonArray(own + ready.map { tagged(it.outbound!!, extraTag(it)) })
        val extraRules = ready.map { e ->
            buildJsonObject {
                put("type", "field")
                putJsonArray("inboundTag") { add(extraTag(e)) }
                put("outboundTag", extraTag(e))
            }
        }
        val routing = base?.get("routing") as? JsonObject
        val rules = extraRules + if (base != null) (routing?.get("rules") as? JsonArray).orEmpty() else rules(settings)
        // The stats API's own rule comes first.
        val apiRule = if (apiPort > 0) buildJsonObject {
            put("type", "field")
            putJsonArray("inboundTag") { add("api") }
            put("outboundTag", "api")
        } else null
        val newRouting = JsonObject(
            (routing ?: buildJsonObject { put("domainStrategy", "AsIs") }) + ("rules" to JsonArray(listOfNotNull(apiRule) + rules)),
        )
        return JsonObject(
            (base ?: buildJsonObject { putJsonObject("log") { put("loglevel", "warning") } }) + mapOf(
                "inbounds" to inbounds,
                "outbounds" to outbounds,
                "routing" to newRouting,
            ) + if (apiPort > 0) stats(base) else emptyMap(),
        )
    }

    /** xray's stats with the API's StatsService and the outbound byte counters turned on. */
    private fun stats(base: JsonObject?): Map<String, JsonElement> = mapOf(
        "stats" to JsonObject(emptyMap()),
        "api" to buildJsonObject { put("tag", "api"); putJsonArray("services") { add("StatsService") } },
        "policy" to JsonObject(
            (base?.get("policy") as? JsonObject).orEmpty() + ("system" to buildJsonObject {
                put("statsOutboundUplink", true)
                put("statsOutboundDownlink", true)
            }),
        ),
    )

    /** One no-auth SOCKS inbound on 127.0.0.1:[socksPort] straight into the server's outbound. */
    fun probe(server: Server, socksPort: Int): JsonObject = buildJsonObject {
        putJsonObject("log") { put("loglevel", "warning") }
        putJsonArray("inbounds") { add(socksIn("probe", socksPort, null, null)) }
        putJsonArray("outbounds") { proxyOutbound(server)?.let { add(it) } }
    }

    /**
     * Local addresses always go direct; SMART also sends the home region's domains direct. Split
     * apps are left to mihomo, which can match a connection's process.
     */
    private fun rules(settings: AppSettings): List<JsonElement> = buildList {
        add(buildJsonObject {
            put("type", "field")
            putJsonArray("ip") { LOCAL_NETS.forEach { add(it) } }
            put("outboundTag", "direct")
        })
        if (settings.routing == RoutingMode.SMART) add(buildJsonObject {
            put("type", "field")
            putJsonArray("domain") { add("full:localhost"); HOME_DOMAINS.forEach { add("domain:$it") } }
            put("outboundTag", "direct")
        })
        add(buildJsonObject {
            put("type", "field")
            put("network", "tcp,udp")
            put("outboundTag", "proxy")
        })
    }

    private fun extraTag(e: ExtraProxy) = "extra-${e.id}"

    private fun tagged(ob: JsonObject, tag: String) = JsonObject(ob + ("tag" to JsonPrimitive(tag)))

    private fun socksIn(tag: String, port: Int, user: String?, pass: String?) = inbound(tag, "socks", port, user, pass)

    private fun inbound(tag: String, protocol: String, port: Int, user: String?, pass: String?) = buildJsonObject {
        put("tag", tag)
        put("listen", "127.0.0.1")
        put("port", port)
        put("protocol", protocol)
        putJsonObject("settings") {
            if (protocol == "socks") {
                put("auth", if (user != null) "password" else "noauth")
                put("udp", true)
            }
            if (user != null) putJsonArray("accounts") { addJsonObject { put("user", user); put("pass", pass) } }
        }
        putJsonObject("sniffing") {
            put("enabled", true)
            putJsonArray("destOverride") { add("http"); add("tls") }
        }
    }
}
