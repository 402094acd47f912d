/*
 * Checks the JSON that XrayConfigBuilder and MihomoConfig build for a session and reads it back
 * with two helpers that fail fast on a missing key. The first test builds xray sessions for a link
 * server and for a server parsed from a raw xray config, and also builds a probe config. The
 * second test builds mihomo plans for three cases: a link profile, a profile carrying its own
 * mihomo config, and a server that mihomo reaches through a local SOCKS upstream. All inputs come
 * from stubs/subs through sub(), or from inline links.
 */
package app.ghostly.core

import app.ghostly.core.link.LinkParser
import app.ghostly.core.link.sub
import app.ghostly.core.mihomo.MihomoConfig
import app.ghostly.core.mihomo.MihomoIngress
import app.ghostly.core.mihomo.MihomoPick
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.Profile
import app.ghostly.core.model.RoutingMode
import app.ghostly.core.model.SplitMode
import app.ghostly.core.vpn.LoopbackAuth
import app.ghostly.core.xray.LocalProxy
import app.ghostly.core.xray.XrayConfigBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Reads key as an array of objects. The !! makes a missing key fail with a NullPointerException
 * instead of comparing against null.
 */
private fun JsonObject.list(key: String) = this[key]!!.jsonArray.map { it.jsonObject }
/**
 * Returns a primitive's raw content, so numbers come back as text: a port of 20000 reads as
 * "20000". This lets the assertions join tags and ports into one string such as "app:20000".
 */
private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

class SessionConfigTest {
    /**
     * Holds the demo servers in file order. The tests index into this list: index 1 has a ws
     * transport, 2 is vmess and 3 is trojan, matching LinkParserTest.
     */
    private val demo = LinkParser.parse(sub("demo")).servers

    @Test
    fun xraySessionForALinkServerAndForARawConfig() {
        // Only e1 is expected to survive, adding one inbound, one outbound and the first routing
        // rule, all tagged extra-e1. e2 on port 80 appears nowhere in the output.
        val extras = listOf(
            ExtraProxy("e1", port = 18080, auth = true, user = "u", pass = "p", outbound = demo[1].outbound),
            ExtraProxy("e2", port = 80, outbound = demo[2].outbound), // out of range: not ready
        )
        // Ports 20000 and 20001 become the app and os inbounds. The inbound order is app, then os,
        // then each accepted extra.
        val c = XrayConfigBuilder.session(demo[0], AppSettings(), 20000, 20001, extras)
        val ins = c.list("inbounds")
        assertEquals(listOf("app:20000", "os:20001", "extra-e1:18080"), ins.map { "${it.str("tag")}:${it.str("port")}" })
        val app = ins[0]["settings"]!!.jsonObject
        // The app inbound requires password auth with the LoopbackAuth pair, while e1's inbound
        // carries its own user u.
        assertEquals("password", app.str("auth"))
        assertEquals(LoopbackAuth.user to LoopbackAuth.pass, app.list("accounts")[0].let { it.str("user") to it.str("pass") })
        assertEquals("u", ins[2]["settings"]!!.jsonObject.list("accounts")[0].str("user"))
        assertEquals(listOf("proxy", "direct", "block", "extra-e1"), c.list("outbounds").map { it.str("tag") })
        assertEquals("ws", c.list("outbounds")[3]["streamSettings"]!!.jsonObject.str("network"))
        // The extra's rule comes first and matches on its inbound tag, so traffic entering
        // extra-e1 leaves through extra-e1. Only then come the default routing rules, which
        // include domain:ru, and the final rule sending the rest to proxy.
        val rules = c["routing"]!!.jsonObject.list("rules")
        assertEquals("extra-e1", rules[0].str("outboundTag"))
        assertEquals("extra-e1", rules[0]["inboundTag"]!!.jsonArray[0].jsonPrimitive.content)
        assertTrue("domain:ru" in rules.toString())
        assertEquals("proxy", rules.last().str("outboundTag"))
        // With GLOBAL routing and an os port of 0, no domain:ru rule appears and only the app
        // inbound is built. Leaving extras out adds no extra inbound.
        val global = XrayConfigBuilder.session(demo[0], AppSettings(routing = RoutingMode.GLOBAL), 20000, 0)
        assertFalse("domain:ru" in global.toString())
        assertEquals(listOf("app"), global.list("inbounds").map { it.str("tag") })

        // For a server parsed from a full xray config, inbounds and outbounds get the same tags as
        // for a link server. The config's own routing rule is kept after the extra's rule, and its
        // log level comes through.
        val raw = LinkParser.parse(sub("xray")).servers[0]
        val r = XrayConfigBuilder.session(raw, AppSettings(), 20000, 20001, extras.take(1))
        assertEquals(listOf("app", "os", "extra-e1"), r.list("inbounds").map { it.str("tag") })
        assertEquals(listOf("proxy", "direct", "block", "extra-e1"), r.list("outbounds").map { it.str("tag") })
        val rr = r["routing"]!!.jsonObject.list("rules")
        assertEquals(listOf("extra-e1", "direct"), rr.map { it.str("outboundTag") }) // the config's own rule kept
        assertEquals("warning", r["log"]!!.jsonObject.str("loglevel"))
        // proxyOutbound returns the proxy outbound taken from the raw config; it is not null here.
        assertEquals("vless", XrayConfigBuilder.proxyOutbound(raw)!!.str("protocol"))

        // probe builds a config for port 30000 with one inbound without auth and only the server's
        // own outbound, with no direct or block.
        val probe = XrayConfigBuilder.probe(demo[3], 30000)
        assertEquals("noauth", probe.list("inbounds")[0]["settings"]!!.jsonObject.str("auth"))
        assertEquals("trojan", probe.list("outbounds").single().str("protocol"))
    }

    @Test
    fun mihomoPlanWithIngressAndPicks() {
        // Sets the controller on 9090 with secret s3cret, the in-app mixed listener on 20000, the
        // OS HTTP listener on 20001, and a TUN whose device is named ghostly.
        val ingress = MihomoIngress(9090, "s3cret", appPort = 20000, osHttpPort = 20001, tun = MihomoIngress.Tun("ghostly", 1400))
        val links = Profile("p", "Demo", servers = demo)
        // demo[1] is the chosen server. BYPASS_SELECTED with game.exe is expected to put a
        // PROCESS-NAME DIRECT rule before every other rule.
        val plan = MihomoConfig.plan(demo[1], links, AppSettings(splitMode = SplitMode.BYPASS_SELECTED, splitApps = setOf("game.exe")), ingress)
        val c = plan.config
        // Every demo server becomes a mihomo proxy in the same order and under the same name,
        // hysteria2 included.
        assertEquals(demo.map { it.name }, c.list("proxies").map { it.str("name") })
        // The plan yields one pick: the chosen server inside the group MihomoConfig.GROUP.
        assertEquals(listOf(MihomoPick(MihomoConfig.GROUP, demo[1].name)), plan.picks)
        // The controller address is on loopback at the ingress port.
        assertEquals("127.0.0.1:9090", c.str("external-controller"))
        assertEquals("s3cret", c.str("secret"))
        // Destructuring needs at least two listeners, the in-app one first and the OS one second.
        val (app, os) = c.list("listeners")
        assertEquals("mixed:20000:${LoopbackAuth.user}", "${app.str("type")}:${app.str("port")}:${app.list("users")[0].str("username")}")
        assertEquals("http:20001", "${os.str("type")}:${os.str("port")}")
        assertEquals("ghostly", c["tun"]!!.jsonObject.str("device"))
        val rules = c["rules"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertEquals("PROCESS-NAME,game.exe,DIRECT", rules.first())
        assertEquals("MATCH,PROXY", rules.last())
        // links joins the link of each server that has one with newlines; mapNotNull skips servers
        // without a link.
        assertEquals(demo.mapNotNull { it.link }.joinToString("\n"), plan.links)

        // A profile's own config: its groups and rules stay, its listener ports go; stored picks apply.
        val m = LinkParser.parse(sub("mihomo"))
        val mp = Profile("m", "M", servers = m.servers, mihomo = m.mihomo)
        val finland = m.servers[1]
        // The stored pick names x for the profile's own group. The plan replaces it with the
        // chosen server, as the picks assertion shows.
        val own = MihomoConfig.plan(finland, mp, AppSettings(), MihomoIngress(9090, "s"), mapOf("\uD83D\uDE80 Proxy" to "x"))
        // There is no mixed-port in the output: the profile's own listener port is dropped in
        // favour of the ingress.
        assertNull(own.config["mixed-port"])
        assertEquals(listOf(MihomoPick("\uD83D\uDE80 Proxy", finland.name)), own.picks)
        assertEquals(listOf("MATCH,\uD83D\uDE80 Proxy"), own.config["rules"]!!.jsonArray.map { it.jsonPrimitive.content })
        // The ingress has no Tun, so tun.enable comes out as the text false.
        assertEquals(false.toString(), own.config["tun"]!!.jsonObject.str("enable"))
        assertNull(own.links)

        // A server mihomo can't run goes through xray's SOCKS upstream under its own name.
        val x = LinkParser.parse("vless://u@h.example:443?type=xhttp#X").servers[0]
        // The ingress carries a LocalProxy on port 21000 with user a and pass b, and the profile
        // holds demo[0] followed by x.
        val up = MihomoConfig.plan(x, Profile("q", "Q", servers = demo.take(1) + x), AppSettings(), MihomoIngress(9090, "s", proxy = LocalProxy(port = 21000, user = "a", pass = "b")))
        // x is appended as a socks5 proxy pointing at that port and user, and it keeps its name X.
        assertEquals("socks5:21000:a", up.config.list("proxies").last().let { "${it.str("type")}:${it.str("port")}:${it.str("username")}" })
        assertEquals(listOf(demo[0].name, "X"), up.config.list("proxy-groups")[0]["proxies"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(listOf(MihomoPick("PROXY", "X")), up.picks)
        // There are two proxies in total: demo[0] and the socks5 entry for X.
        assertTrue((up.config["proxies"] as JsonArray).size == 2)
    }
}
