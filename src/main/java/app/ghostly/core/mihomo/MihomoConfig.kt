/*
 * Placeholder of the backends branch so its backends compile and run: the links branch's
 * MihomoConfig (link servers turned into mihomo proxies, routing, TUN) replaces this file at merge.
 */
package app.ghostly.core.mihomo

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.LoopbackAuth
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object MihomoConfig {
    private const val GROUP = "PROXY"

    fun plan(
        server: Server,
        profile: Profile?,
        settings: AppSettings,
        ingress: MihomoIngress,
        stored: Map<String, String> = emptyMap(),
    ): MihomoPlan {
        val base = profile?.mihomo ?: buildJsonObject {
            putJsonArray("proxies") {
                ingress.proxy?.let { up ->
                    addJsonObject {
                        put("name", server.name); put("type", "socks5"); put("server", up.host); put("port", up.port)
                        put("username", up.user); put("password", up.pass)
                    }
                }
            }
            putJsonArray("proxy-groups") {
                addJsonObject {
                    put("name", GROUP); put("type", "select")
                    putJsonArray("proxies") { if (ingress.proxy != null) add(server.name); add("DIRECT") }
                }
            }
            putJsonArray("rules") { add("MATCH,$GROUP") }
        }
        val config = JsonObject(base + buildJsonObject {
            put("external-controller", "127.0.0.1:${ingress.controllerPort}")
            put("secret", ingress.secret)
            putJsonArray("listeners") {
                if (ingress.appPort > 0) addJsonObject {
                    put("name", "app"); put("type", "mixed"); put("listen", "127.0.0.1"); put("port", ingress.appPort)
                    putJsonArray("users") {
                        addJsonObject { put("username", LoopbackAuth.user); put("password", LoopbackAuth.pass) }
                    }
                }
                if (ingress.osHttpPort > 0) addJsonObject {
                    put("name", "os"); put("type", "http"); put("listen", "127.0.0.1"); put("port", ingress.osHttpPort)
                }
            }
        })
        // Every select group that lists the server picks it; other groups keep their stored pick.
        val picks = ((config["proxy-groups"] as? JsonArray).orEmpty()).mapNotNull { g ->
            val o = g as? JsonObject ?: return@mapNotNull null
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val members = (o["proxies"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
            when {
                o["type"]?.jsonPrimitive?.contentOrNull != "select" -> null
                server.name in members -> MihomoPick(name, server.name)
                stored[name] in members -> MihomoPick(name, stored[name])
                else -> null
            }
        }
        return MihomoPlan(config, null, picks)
    }
}
