/*
 * Runs the desktop xray and mihomo backends, alone and combined by DualCoreBackend, against the
 * executables under stubs. hosts.py serves /generate_204 as the check URL and a DNS-over-HTTPS
 * endpoint. init sets the core, data and DoH properties and installs LoopbackAuthenticator before
 * it builds DesktopPlatform and the backends. The tests cover connecting, health checks, pings,
 * traffic and state order, and they force failures by holding a port or killing a core process.
 * stop cancels the state recorders, disconnects both backends and destroys the host server.
 */
package app.ghostly.desktop

import app.ghostly.StandIn
import app.ghostly.core.mihomo.DualCoreBackend
import app.ghostly.core.link.LinkParser
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.CoreType
import app.ghostly.core.model.DesktopMode
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.LoopbackAuthenticator
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnState
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The desktop backends against the stand-in cores in stubs/ and the stand-in hosts' /generate_204. */
class DesktopBackendsTest {
    private val hosts: StandIn
    private val url: String
    // The stand-in cores relay directly, whatever the server's address.
    private val direct = LinkParser.parse("vless://0b3a1c2e-1111-4222-8333-944455556666@127.0.0.1:9/?type=tcp#Local").servers.single()
    private val platform: DesktopPlatform
    private val xray: DesktopXrayBackend
    private val mihomo: DesktopMihomoBackend
    /**
     * Unconfined lets record's collectors start in the caller's thread and take the current state
     * at once, before connect changes it.
     */
    private val watchers = CoroutineScope(Dispatchers.Unconfined)

    init {
        hosts = StandIn("hosts.py")
        url = "${hosts.base}/generate_204"
        System.setProperty("ghostly.coreDir", File("stubs").absolutePath)
        // dataDir is a fresh temporary folder for each test instance.
        System.setProperty("ghostly.dataDir", Files.createTempDirectory("ghostly").toString())
        System.setProperty("ghostly.doh", "${hosts.base}/dns-query?type=A&name=")
        // Installed before any backend connects; the health checks go through the in-app SOCKS
        // port, which requires LoopbackAuth.
        LoopbackAuthenticator.install()
        platform = DesktopPlatform()
        xray = DesktopXrayBackend(platform)
        // mihomo gets the xray backend so it can run xray behind itself, as the TUN test shows.
        mihomo = DesktopMihomoBackend(platform, xray)
    }

    @AfterTest
    fun stop() {
        watchers.cancel()
        // Disconnects both backends even if a test left one running; runBlocking is needed because
        // the calls suspend.
        runBlocking { xray.disconnect(); mihomo.disconnect() }
        hosts.process.destroy()
    }

    @Test
    fun xrayConnectsAnswersOnItsPortPingsAndDisconnects() = runBlocking {
        // Recording starts before connect so Idle is the first state seen.
        val seen = record(xray.state)
        xray.connect(direct, AppSettings())
        assertTrue(xray.healthCheck(url) >= 0, "in-app SOCKS with LoopbackAuth reaches the local server")
        // Waits until the traffic counters have moved in both directions.
        withTimeout(5_000) { xray.traffic.first { it.downTotal > 0 && it.upTotal > 0 } } // from the core's stats API
        xray.disconnect()
        // Disconnect resets traffic to zeros, and healthCheck then returns -1.
        assertEquals(Traffic(), xray.traffic.value)
        // Connected carries data, so kinds replaces it with its class to compare the order of
        // states.
        assertEquals(listOf(VpnState.Idle, VpnState.Connecting, VpnState.Connected::class, VpnState.Idle), seen.kinds())
        assertEquals(-1L, xray.healthCheck(url))
        // With no session running, ping still measures by starting a core just for the call.
        assertTrue(xray.ping(direct, url) >= 0, "idle server pinged through a short-lived core")
        assertTrue(xray.coreVersion().startsWith("Xray"))
    }

    @Test
    fun xrayCoreThatExitsAtOnceFailsWithTheReason() = runBlocking {
        // Holding taken open makes the extra proxy's port busy, so the core exits at once and the
        // state reports the port as taken.
        ServerSocket(0).use { taken ->
            val extra = ExtraProxy("x", port = taken.localPort, outbound = obj("""{"protocol":"freedom"}"""))
            xray.connect(direct, AppSettings(extraProxies = listOf(extra)))
            val failed = withTimeout(10_000) { xray.state.first { it is VpnState.Failed } } as VpnState.Failed
            assertEquals("порт уже занят другой программой", failed.message)
        }
        // After the failure appPort is cleared.
        assertEquals(null, xray.appPort)
    }

    @Test
    fun dualCoreSwitchesBetweenCores() = runBlocking {
        val dual = DualCoreBackend(xray, mihomo)
        // A plain connect without a profile runs on xray.
        dual.connect(direct, AppSettings())
        assertTrue(dual.state.value is VpnState.Connected && !dual.onMihomo)

        val seen = record(dual.state)
        // Group G lists REJECT before Local, so Local is selected only if the plan's pick is
        // applied.
        val content = LinkParser.parse(
            """{"proxies":[{"name":"Local","type":"vless","server":"127.0.0.1","port":9,"uuid":"0b3a1c2e-1111-4222-8333-944455556666"}],
               "proxy-groups":[{"name":"G","type":"select","proxies":["REJECT","Local"]}],"rules":["MATCH,G"]}""",
        )
        val profile = Profile("p", "mihomo", servers = content.servers, mihomo = content.mihomo)
        val local = content.servers.single()
        // Switching to mihomo stops xray. Recording began during the xray session, so the last two
        // states are Connecting, then Connected.
        dual.connect(local, profile, AppSettings(), emptyMap())
        assertTrue(dual.onMihomo)
        assertEquals(VpnState.Idle, xray.state.value)
        assertEquals(listOf(VpnState.Connecting, VpnState.Connected::class), seen.kinds().takeLast(2))
        assertEquals("Local", dual.api!!.groups().first { it.name == "G" }.now, "the plan's pick applied")
        assertTrue(dual.healthCheck(url) >= 0, "mihomo's in-app port answers")
        assertTrue(dual.ping(local, url) >= 0, "delay through the running controller")

        dual.disconnect()
        assertEquals(VpnState.Idle, dual.state.value)
        var idlePing = -2L
        // idlePing keeps -2 if the callback is never called.
        dual.pingProfile(listOf(local), profile, url) { _, ms -> idlePing = ms }
        assertTrue(idlePing >= 0, "delay through a short-lived mihomo")
    }

    @Test
    fun onTheXrayCoreTunPutsMihomoInFrontOfXray() = runBlocking {
        val dual = DualCoreBackend(xray, mihomo)
        // TUN mode with the xray core puts mihomo in front of xray.
        dual.connect(direct, null, AppSettings(desktopMode = DesktopMode.TUN), emptyMap())
        assertTrue(dual.onMihomo && dual.state.value is VpnState.Connected, dual.state.value.toString())
        // Reads the config mihomo was started with, kept under run/mihomo-<controller port>.
        val config = obj(File(platform.dataDir, "run/mihomo-${dual.api!!.port}/config.json").readText())
        assertEquals("true", config["tun"]!!.jsonObject["enable"].toString())
        // The first rule sends xray's own process direct, which keeps xray's connections out of
        // mihomo's proxy.
        assertEquals("PROCESS-NAME,${DesktopXrayBackend.exeName},DIRECT", config["rules"]!!.jsonArray[0].jsonPrimitive.content)
        val local = config["proxies"]!!.jsonArray.single().jsonObject
        // The only proxy is a socks5 entry named after the server and pointing at xray's app port.
        assertEquals(listOf("Local", "socks5", xray.appPort.toString()), listOf("name", "type", "port").map { local[it]!!.jsonPrimitive.content })
        // Sent by name, not as a loopback address (which goes direct): mihomo's rules send it through xray.
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", dual.appPort!!))).use { s ->
            s.soTimeout = 10_000
            // An unresolved address makes the SOCKS client send localhost as a host name, so
            // mihomo matches it by name.
            s.connect(InetSocketAddress.createUnresolved("localhost", URI(url).port), 10_000)
            s.getOutputStream().write("GET /generate_204 HTTP/1.0\r\n\r\n".toByteArray())
            // The request reaches /generate_204 and gets a 204 back.
            assertEquals("HTTP/1.1 204 No Content", s.getInputStream().bufferedReader().readLine())
        }
        // mihomo.log is read under its own lock. A line naming localhost and xray's port shows the
        // request went through xray.
        assertTrue(synchronized(mihomo.log) { mihomo.log.any { "localhost" in it && "via 127.0.0.1:${xray.appPort}" in it } })
        dual.disconnect()
        // Disconnect clears both xray's port and the controller api.
        assertEquals(null to null, xray.appPort to dual.api)
    }

    @Test
    fun xrayStoppingBehindMihomoFailsTheSession() = runBlocking {
        val dual = DualCoreBackend(xray, mihomo)
        dual.connect(direct, null, AppSettings(desktopMode = DesktopMode.TUN), emptyMap())
        assertTrue(dual.state.value is VpnState.Connected, dual.state.value.toString())
        // Kills the xray process, found by its xray.json argument among all descendants of this
        // JVM.
        ProcessHandle.current().descendants().filter { "xray.json" in it.info().commandLine().orElse("") }.forEach { it.destroy() }
        withTimeout(10_000) { dual.state.first { it is VpnState.Failed } }
        // The failure also drops the controller api.
        assertEquals(null, dual.api)
    }

    @Test
    fun mihomoMeasuresEveryServerItIsHanded() = runBlocking {
        // This is the same link under another id, so each id must get its own result.
        val twin = direct.copy(id = "twin") // the same link in another profile
        val other = LinkParser.parse("trojan://secret@127.0.0.1:9?type=tcp#Other").servers.single()
        val got = java.util.concurrent.ConcurrentHashMap<String, Long>()
        // These are measured with no session running.
        mihomo.pingMany(listOf(direct, twin, other), url) { id, ms -> got[id] = ms }
        assertTrue(got.size == 3 && got.values.all { it > 0 }, got.toString())
        mihomo.connect(direct, null, AppSettings(core = CoreType.MIHOMO))
        got.clear()
        mihomo.pingMany(listOf(direct, other), url) { id, ms -> got[id] = ms }
        assertTrue(got.size == 2 && got.values.all { it > 0 }, "a server outside the session too: $got")
        mihomo.disconnect()
        // Disconnect removes every mihomo-* run directory.
        assertEquals(emptyList(), File(platform.dataDir, "run").list().orEmpty().filter { it.startsWith("mihomo-") })
    }

    @Test
    fun aTcpPingUnderOneMillisecondIsASuccess() = runBlocking {
        // Five connects to a local listener, which can finish within a millisecond, must each
        // report at least 1.
        ServerSocket(0).use { s -> repeat(5) { assertTrue(platform.tcpPing("127.0.0.1", s.localPort, 2500)!! >= 1) } }
    }

    @Test
    fun mihomoFailsOnARejectedConfigAndWhenItsProcessDies() = runBlocking {
        // The group names a proxy that does not exist, so the core rejects the config.
        val bad = Profile("b", "bad", mihomo = obj("""{"proxy-groups":[{"name":"G","type":"select","proxies":["nowhere"]}]}"""))
        mihomo.connect(direct, bad, AppSettings())
        // connect returns with the state already Failed, so no wait is needed.
        assertEquals("Mihomo остановился: ядро не приняло конфигурацию", (mihomo.state.value as VpnState.Failed).message)

        mihomo.connect(direct, null, AppSettings(core = CoreType.MIHOMO))
        assertTrue(mihomo.state.value is VpnState.Connected, mihomo.state.value.toString())
        // Kills the running mihomo child process to make the session fail.
        ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains("mihomo") }
            .forEach { it.destroy() }
        val failed = withTimeout(10_000) { mihomo.state.first { it is VpnState.Failed } } as VpnState.Failed
        assertTrue(failed.message.startsWith("Mihomo остановился: "), failed.message)
        assertEquals(null, mihomo.api)
        // After the failure api is null and healthCheck returns -1.
        assertEquals(-1L, mihomo.healthCheck(url))
    }

    private fun obj(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject

    /**
     * Collects every state of flow into a list locked on itself; readers must take the same lock,
     * as kinds does.
     */
    private fun record(flow: StateFlow<VpnState>): MutableList<VpnState> {
        val seen = mutableListOf<VpnState>()
        watchers.launch { flow.collect { synchronized(seen) { seen += it } } }
        return seen
    }

    private fun List<VpnState>.kinds(): List<Any> =
        synchronized(this) { map { if (it is VpnState.Connected) VpnState.Connected::class else it } }
}
