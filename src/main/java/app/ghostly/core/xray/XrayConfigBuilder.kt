/*
 * Placeholder of the backends branch so its backends compile and run: the links branch's
 * XrayConfigBuilder (routing, split tunnelling, extra proxies) replaces this file at merge.
 */
package app.ghostly.core.xray

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.ExtraProxyType
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.LoopbackAuth
import kotlinx.serialization.json.JsonArray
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
    /** The server's outbound tagged "proxy". */
    fun proxyOutbound(server: Server): JsonObject? =
        server.outbound?.let { JsonObject(it + ("tag" to JsonPrimitive("proxy"))) }

    fun session(
        server: Server,
        settings: AppSettings,
        appPort: Int,
        osHttpPort: Int,
        extras: List<ExtraProxy> = emptyList(),
    ): JsonObject = withInbounds(server, buildJsonArray {
        addJsonObject {
            put("tag", "app"); put("listen", "127.0.0.1"); put("port", appPort); put("protocol", "socks")
            putJsonObject("settings") {
                put("auth", "password"); put("udp", true)
                putJsonArray("accounts") { addJsonObject { put("user", LoopbackAuth.user); put("pass", LoopbackAuth.pass) } }
            }
        }
        if (osHttpPort > 0) addJsonObject {
            put("tag", "os"); put("listen", "127.0.0.1"); put("port", osHttpPort); put("protocol", "http")
        }
        extras.filter { it.ready }.forEach { x ->
            addJsonObject {
                put("tag", "extra-${x.id}"); put("listen", "127.0.0.1"); put("port", x.port)
                put("protocol", if (x.type == ExtraProxyType.HTTP) "http" else "socks")
                putJsonObject("settings") {
                    if (x.auth) {
                        put("auth", "password")
                        putJsonArray("accounts") { addJsonObject { put("user", x.user); put("pass", x.pass) } }
                    }
                }
            }
        }
    }).let { cfg ->
        // Each ready extra proxy leaves through its own outbound.
        val ready = extras.filter { it.ready }
        if (ready.isEmpty()) return@let cfg
        val outs = (cfg["outbounds"] as? JsonArray).orEmpty() + ready.map { x ->
            JsonObject(x.outbound!! + ("tag" to JsonPrimitive("extra-${x.id}")))
        }
        val rules = ready.map { x ->
            buildJsonObject {
                put("type", "field"); putJsonArray("inboundTag") { add("extra-${x.id}") }; put("outboundTag", "extra-${x.id}")
            }
        }
        JsonObject(cfg + ("outbounds" to JsonArray(outs)) + ("routing" to buildJsonObject { put("rules", JsonArray(rules)) }))
    }

    fun probe(server: Server, socksPort: Int): JsonObject = withInbounds(server, buildJsonArray {
        addJsonObject {
            put("tag", "probe"); put("listen", "127.0.0.1"); put("port", socksPort); put("protocol", "socks")
            putJsonObject("settings") { put("auth", "noauth") }
        }
    })

    /** A raw-config server's config, else the server's outbound plus direct, with [inbounds]. */
    private fun withInbounds(server: Server, inbounds: JsonArray): JsonObject {
        val base = server.config ?: buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            putJsonArray("outbounds") {
                proxyOutbound(server)?.let { add(it) }
                addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
            }
        }
        return JsonObject(base + ("inbounds" to inbounds))
    }
}
