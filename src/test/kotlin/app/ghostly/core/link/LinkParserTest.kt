/*
 * Checks LinkParser on the bodies in stubs/subs and on inline links. Each link scheme becomes a
 * Server with an xray outbound, except hysteria2, which gets only a mihomo proxy. A full xray
 * config becomes one raw server. A mihomo config, in JSON or YAML, becomes a profile config plus
 * one server per proxy. The last test checks which servers and profiles each core sees through
 * visibleFor and visibleProfiles, and how withFetched keeps earlier link servers in a stash.
 */
package app.ghostly.core.link

import app.ghostly.core.mihomo.forCore
import app.ghostly.core.mihomo.visibleFor
import app.ghostly.core.mihomo.withFetched
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.CoreType
import app.ghostly.core.model.Profile
import app.ghostly.core.visibleProfiles
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Reads a body relative to the working directory, so the tests expect to run from the project
 * root. SessionConfigTest uses it too.
 */
fun sub(name: String) = File("stubs/subs/$name").readText()

/**
 * Walks a path of object keys and array indexes, for example "settings", "vnext", 0, "users", 0,
 * "id", and returns the leaf's content. A missing key fails on !! and a wrong kind fails in
 * jsonArray or jsonObject.
 */
private fun JsonObject.at(vararg path: Any): String = path.fold(this as kotlinx.serialization.json.JsonElement) { e, k ->
    if (k is Int) e.jsonArray[k] else e.jsonObject[k as String]!!
}.jsonPrimitive.content

class LinkParserTest {
    private val demo = LinkParser.parse(sub("demo")).servers

    @Test
    fun eachLinkKindBecomesAServerAndTheBrokenOneIsSkipped() {
        // Six servers come out in file order; the broken link in the file produces none.
        assertEquals(
            listOf("vless/tcp/reality", "vless/ws/tls", "vmess/tcp/none", "trojan/grpc/tls", "ss/tcp/none", "hysteria2/quic/tls"),
            demo.map { "${it.protocol}/${it.transport}/${it.security}" },
        )
        // Destructuring takes only the first five, so the hysteria2 server is reached as demo[5].
        val (reality, ws, vmess, trojan, ss) = demo
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA Germany", reality.name)
        assertEquals("xtls-rprx-vision", reality.outbound!!.at("settings", "vnext", 0, "users", 0, "flow"))
        assertEquals("BwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyAhIiMkJSY", reality.outbound!!.at("streamSettings", "realitySettings", "publicKey"))
        assertEquals("ws.example.com", ws.outbound!!.at("streamSettings", "wsSettings", "host"))
        assertEquals("/ws", ws.outbound!!.at("streamSettings", "wsSettings", "path"))
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8 USA", vmess.name)
        assertEquals("3f2c7a1e-5b4d-4e8f-9a6b-2c1d0e9f8a73", vmess.outbound!!.at("settings", "vnext", 0, "users", 0, "id"))
        assertEquals("gunservice", trojan.outbound!!.at("streamSettings", "grpcSettings", "serviceName"))
        assertTrue(trojan.isWhitelist) // "Белый список" in its name
        assertEquals("shadowsocks", ss.outbound!!.at("protocol"))
        assertEquals("chacha20-ietf-poly1305", ss.outbound!!.at("settings", "servers", 0, "method"))
        assertEquals("ss-secret-42", ss.outbound!!.at("settings", "servers", 0, "password"))
        assertNull(demo[5].outbound) // xray does not run hysteria2; mihomo does
        assertEquals("obfs-secret", LinkParser.mihomoProxy(demo[5])!!.at("obfs-password"))
        // All six ids are distinct.
        assertEquals(demo.map { it.id }.toSet().size, 6)

        // The same body in Base64 gives the same servers; other link forms.
        assertEquals(demo, LinkParser.parse(sub("demo.b64")).servers)
        // The legacy ss form Base64-encodes method:password@host:port. Here the password holds an
        // @ itself, and the assertions expect p@ss and host 10.0.0.9.
        val legacy = "ss://" + java.util.Base64.getEncoder().encodeToString("aes-256-gcm:p@ss@10.0.0.9:8388".toByteArray()) + "#Old"
        val xhttp = "vless://u-1@h.example:443?type=xhttp&path=%2Fx&mode=auto&security=tls&sni=h.example#X"
        val more = LinkParser.parse("$legacy\nhy2://pw@[2001:db8::1]:443?sni=a#A\n$xhttp\nfoo://x@y:1\n").servers
        assertEquals(listOf("ss@10.0.0.9:8388", "hysteria2@2001:db8::1:443", "xhttp@h.example:443"), more.map { "${it.protocol}@${it.host}:${it.port}" })
        assertEquals("p@ss", more[0].outbound!!.at("settings", "servers", 0, "password"))
        assertEquals("auto", more[2].outbound!!.at("streamSettings", "xhttpSettings", "mode"))
        assertEquals("vless", more[2].outbound!!.at("protocol"))
        assertNull(LinkParser.mihomoProxy(more[2]))
    }

    @Test
    fun configBodiesBecomeOneRawServerOrAMihomoProfile() {
        // A full xray config body becomes exactly one server carrying config, with its name,
        // address and security read from that config.
        val xray = LinkParser.parse(sub("xray"))
        assertEquals(1, xray.servers.size)
        with(xray.servers[0]) {
            assertEquals("\uD83C\uDDE9\uD83C\uDDEA Germany (xray config)", name)
            assertEquals("vless@127.0.0.1:10001 reality", "$protocol@$host:$port $security")
            assertNotNull(config)
        }
        assertNull(xray.mihomo)
        // A mihomo body yields the config plus one server per proxy, and none of those servers has
        // an outbound, link or config of its own.
        val mihomo = LinkParser.parse(sub("mihomo"))
        assertNotNull(mihomo.mihomo)
        assertEquals(listOf("vless", "trojan", "ss"), mihomo.servers.map { it.protocol })
        assertTrue(mihomo.servers.all { it.outbound == null && it.link == null && it.config == null })
        assertEquals("reality", mihomo.servers[0].security)
        // A YAML body is accepted too and is stored as JSON, as the proxy-groups check reads JSON
        // text.
        val yaml = LinkParser.parse(
            "mixed-port: 7890\nproxies:\n  - {name: A, type: trojan, server: a.example, port: 443, password: p}\n" +
                "proxy-groups:\n  - name: G\n    type: select\n    proxies: [A]\nrules:\n  - MATCH,G\n",
        )
        assertEquals(listOf("A" to 443), yaml.servers.map { it.name to it.port })
        assertEquals("G", yaml.mihomo!!["proxy-groups"]!!.toString().substringAfter("\"name\":\"").substringBefore('"'))
    }

    @Test
    fun eachCoreSeesOnlyTheServersItCanRun() {
        // The profile holds seven servers: the six demo ones plus a splithttp link.
        val xhttp = LinkParser.parse("vless://u@h.example:443?type=splithttp#S").servers
        val links = Profile("p", "Demo", servers = demo + xhttp)
        assertEquals(6, links.visibleFor(CoreType.XRAY)!!.servers.size) // hysteria2 dropped
        assertEquals(6, links.visibleFor(CoreType.MIHOMO)!!.servers.size) // splithttp dropped
        // visibleFor returns null when a core can run nothing in the profile, and visibleProfiles
        // then leaves that profile out for the chosen core.
        val raw = Profile("r", "Raw", servers = LinkParser.parse(sub("xray")).servers)
        assertNull(raw.visibleFor(CoreType.MIHOMO))
        val m = LinkParser.parse(sub("mihomo"))
        val mihomo = Profile("m", "M", servers = m.servers, mihomo = m.mihomo)
        assertNull(mihomo.visibleFor(CoreType.XRAY))
        assertEquals(listOf("p", "m"), visibleProfiles(listOf(links, raw, mihomo), AppSettings(core = CoreType.MIHOMO)).map { it.id })

        // A refetch that turns links into a mihomo config keeps the links in the stash for xray.
        val fetched = links.withFetched(m.servers, m.mihomo)
        // stash holds the servers the profile had before the refetch.
        assertEquals(links.servers, fetched.stash!!.servers)
        // forCore with XRAY brings back the stashed link servers, of which xray runs six. With
        // MIHOMO the fetched profile is returned unchanged.
        assertEquals(6, fetched.forCore(CoreType.XRAY).visibleFor(CoreType.XRAY)!!.servers.size)
        assertEquals(fetched, fetched.forCore(CoreType.MIHOMO))
    }
}
