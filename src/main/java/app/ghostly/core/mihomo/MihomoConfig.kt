/*
 * Builds the mihomo session: the profile's own mihomo config, or one made from its link servers
 * (their proxies and one select group), with this session's ingress put in (controller, in-app
 * mixed listener, OS HTTP listener, TUN) and the picks that select the chosen server.
 */
package app.ghostly.core.mihomo

import app.ghostly.core.link.LinkParser
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile
import app.ghostly.core.model.RoutingMode
import app.ghostly.core.model.Server
import app.ghostly.core.model.SplitMode
import app.ghostly.core.vpn.LoopbackAuth
import app.ghostly.core.xray.XrayConfigBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object MihomoConfig {
    /** The select group of a config built from link servers. */
    const val GROUP = "PROXY"

    /** Listener keys of a profile's config; the session's own listeners replace them. */
    private val PORT_KEYS = listOf("port", "socks-port", "mixed-port", "redir-port", "tproxy-port", "authentication")

    /**
     * The session for [server]. With [MihomoIngress.proxy] set, [server] is reached through that
     * upstream (the xray core running it) under its own name. [stored] maps a select group to the
     * member the user picked last time; it is applied to groups that don't hold [server].
     */
    fun plan(server: Server, profile: Profile?, settings: AppSettings, ingress: MihomoIngress, stored: Map<String, String> = emptyMap()): MihomoPlan {
        val own = profile?.mihomo
        val linkServers = if (own == null) (profile?.servers ?: listOf(server)).filter { it.link != null } else emptyList()
        var proxies: List<JsonElement> = own?.get("proxies") as? JsonArray
            ?: linkServers.mapNotNull { LinkParser.mihomoProxy(it) }
        var groups: List<JsonElement> = own?.get("proxy-groups") as? JsonArray ?: listOf(buildJsonObject {
            put("name", GROUP)
            put("type", "select")
            putJsonArray("proxies") { proxies.forEach { add(name(it)) } }
        })
        ingress.proxy?.let { up ->
            proxies = proxies.filter { name(it) != server.name } + buildJsonObject {
                put("name", server.name)
                put("type", "socks5")
                put("server", up.host)
                put("port", up.port)
                put("username", up.user)
                put("password", up.pass)
                put("udp", true)
            }
            if (groups.none { server.name in members(it) }) groups = groups.mapIndexed { i, g ->
                if (i == 0) JsonObject(g as JsonObject + ("proxies" to JsonArray(members(g).map(::JsonPrimitive) + JsonPrimitive(server.name)))) else g
            }
        }
        val main = groups.firstOrNull { type(it) == "select" && server.name in members(it) } ?: groups.firstOrNull()
        val config = JsonObject(
            (own ?: emptyMap()).filterKeys { it !in PORT_KEYS } + buildJsonObject {
                put("mode", "rule")
                put("allow-lan", false)
                if (own == null) put("log-level", "info")
                put("external-controller", "127.0.0.1:${ingress.controllerPort}")
                put("secret", ingress.secret)
                put("proxies", JsonArray(proxies))
                put("proxy-groups", JsonArray(groups))
                put("rules", JsonArray((upstreamRule(ingress) + rules(settings, own, main?.let(::name))).map(::JsonPrimitive)))
                putJsonArray("listeners") {
                    if (ingress.appPort > 0) addJsonObject {
                        put("name", "app"); put("type", "mixed"); put("listen", "127.0.0.1"); put("port", ingress.appPort)
                        putJsonArray("users") { addJsonObject { put("username", LoopbackAuth.user); put("password", LoopbackAuth.pass) } }
                    }
                    if (ingress.osHttpPort > 0) addJsonObject {
                        put("name", "os"); put("type", "http"); put("listen", "127.0.0.1"); put("port", ingress.osHttpPort)
                    }
                }
                val tun = ingress.tun
                putJsonObject("tun") {
                    put("enable", tun != null)
                    if (tun != null) {
                        put("device", tun.name); put("mtu", tun.mtu); put("stack", "mixed")
                        put("auto-route", true); put("auto-detect-interface", true)
                        putJsonArray("dns-hijack") { add("any:53") }
                    }
                }
                if (tun != null && own?.get("dns") == null) putJsonObject("dns") {
                    put("enable", true)
                    putJsonArray("nameserver") { add("system") }
                }
            },
        )
        val picks = groups.mapNotNull { g ->
            val all = members(g)
            when {
                type(g) != "select" -> null
                g == main && server.name in all -> MihomoPick(name(g), server.name)
                stored[name(g)] in all -> MihomoPick(name(g), stored[name(g)])
                else -> null
            }
        }
        val links = linkServers.filter { it.protocol !in LinkParser.XRAY_ONLY }.mapNotNull { it.link }
        return MihomoPlan(config, links.joinToString("\n").takeIf { links.isNotEmpty() }, picks)
    }

    /**
     * A config built here routes local addresses direct, in SMART also the home region's domains,
     * and the rest to [main]; a profile's own rules are kept. The split apps go first: in
     * ONLY_SELECTED just they use the proxy, in BYPASS_SELECTED they go direct.
     */
    private fun rules(settings: AppSettings, own: JsonObject?, main: String?): List<String> {
        val target = main ?: "DIRECT"
        val apps = settings.splitApps.map { app ->
            if ('/' in app || '\\' in app) "PROCESS-PATH,$app" else "PROCESS-NAME,$app"
        }
        val local = XrayConfigBuilder.LOCAL_NETS.map { "IP-CIDR,$it,DIRECT,no-resolve" }
        if (settings.splitMode == SplitMode.ONLY_SELECTED) return local + apps.map { "$it,$target" } + "MATCH,DIRECT"
        val bypass = if (settings.splitMode == SplitMode.BYPASS_SELECTED) apps.map { "$it,DIRECT" } else emptyList()
        val base = (own?.get("rules") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: (local + (if (settings.routing == RoutingMode.SMART) XrayConfigBuilder.HOME_DOMAINS.map { "DOMAIN-SUFFIX,$it,DIRECT" } else emptyList()) +
                "MATCH,$target")
        return bypass + base
    }

    /** The upstream core reaches the server itself: its process goes direct, before any other rule. */
    private fun upstreamRule(ingress: MihomoIngress) =
        listOfNotNull(ingress.proxyProcess?.takeIf { ingress.proxy != null }?.let { "PROCESS-NAME,$it,DIRECT" })

    internal fun name(e: JsonElement) = ((e as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun type(e: JsonElement) = ((e as? JsonObject)?.get("type") as? JsonPrimitive)?.contentOrNull

    private fun members(e: JsonElement) =
        ((e as? JsonObject)?.get("proxies") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}
