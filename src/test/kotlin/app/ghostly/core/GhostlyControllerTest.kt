package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.DesktopMode
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.vpn.AppEntry
import app.ghostly.core.vpn.KillSwitch
import app.ghostly.core.vpn.NetType
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.TcpTuning
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnBackend
import app.ghostly.core.vpn.VpnState
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GhostlyControllerTest {
    private val dir: File = Files.createTempDirectory("ghostly-ctl").toFile()
    private val servers = listOf("🇩🇪 Germany" to 10001, "🇳🇱 Netherlands" to 10002, "🇫🇮 Finland" to 10004).map { (name, port) ->
        Server("s$port", name, "vless", "127.0.0.1", port, outbound = buildJsonObject { put("protocol", "vless") })
    }
    private val live = mutableListOf<GhostlyController>()

    /** Built as Main.kt builds it, over saved profiles in a fresh data dir. */
    private fun controller(dead: Set<String> = emptySet()): GhostlyController {
        if (!File(dir, "profiles.json").exists()) ProfileStore(FileStore(dir.path), null).save(listOf(Profile("p1", "Test", servers = servers)))
        return GhostlyController(TestPlatform(dir.path), TestBackend(dead)).also { live += it }
    }

    @AfterTest
    fun done() {
        runBlocking { live.forEach { it.stop() } }
        dir.deleteRecursively()
    }

    private fun <T> await(flow: Flow<T>, ok: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { flow.first(ok) } }

    @Test
    fun connectsToTheSelectedServerPingsItAndDisconnects() = runBlocking<Unit> {
        val c = controller()
        c.select(servers[1])
        c.connect()
        assertEquals(servers[1].id, (await(c.state) { it is VpnState.Connected } as VpnState.Connected).serverId)
        // Connected re-pings the server through the tunnel.
        assertEquals(42L, await(c.pings) { it[servers[1].id] != null }.getValue(servers[1].id).ms)
        c.disconnect()
        await(c.state) { it == VpnState.Idle }
    }

    @Test
    fun pingsEveryServerAndMarksTheDeadOne() {
        val c = controller(dead = setOf(servers[0].id))
        c.pingServers(c.profiles.value.single().servers)
        val pings = await(c.pings) { p -> servers.all { it.id in p } }
        await(c.pinging) { it.isEmpty() }
        assertFalse(pings.getValue(servers[0].id).ok)
        assertTrue(pings.getValue(servers[2].id).ok)
    }

    @Test
    fun aFailingServerFailsOverToAnother() = runBlocking<Unit> {
        val c = controller(dead = setOf(servers[0].id))
        c.updateSettings { it.copy(autoReconnect = false) }
        c.select(servers[0])
        c.connect()
        val up = await(c.state) { it is VpnState.Connected } as VpnState.Connected
        assertNotEquals(servers[0].id, up.serverId)
        assertEquals(up.serverId, c.selected.value)
    }

    @Test
    fun settingsAndSelectionSurviveARestart() = runBlocking<Unit> {
        val c = controller()
        c.updateSettings { it.copy(desktopMode = DesktopMode.TUN, autoFailover = false) }
        c.select(servers[2])
        c.toggleFavorite(servers[2].id)
        c.stop()
        // Main.kt reads the raw file before the controller exists.
        assertTrue(File(dir, "settings.json").readText().replace(" ", "").contains("\"desktopMode\":\"TUN\""))
        val again = controller()
        assertEquals(AppSettings(desktopMode = DesktopMode.TUN, autoFailover = false), again.settings.value)
        assertEquals(servers[2].id, again.selectedServer()?.id)
        assertEquals(setOf(servers[2].id), again.favorites.value)
    }
}

/** A backend that connects at once, fails the [dead] servers and answers pings in 42 ms. */
private class TestBackend(private val dead: Set<String>) : VpnBackend {
    override val state = MutableStateFlow<VpnState>(VpnState.Idle)
    override val traffic = MutableStateFlow(Traffic())
    override suspend fun connect(server: Server, settings: AppSettings) {
        state.value = VpnState.Connecting
        state.value = if (server.id in dead) VpnState.Failed("dead") else VpnState.Connected(GhostlyController.now(), server.id)
    }
    override suspend fun disconnect() { state.value = VpnState.Idle }
    override suspend fun ping(server: Server, url: String) = if (server.id in dead) -1L else 42L
    override suspend fun healthCheck(url: String) = 42L
    override fun coreVersion() = "test"
}

private class TestPlatform(override val dataDir: String) : PlatformInfo {
    override val hwid = "test-hwid"
    override val os = "Linux"
    override val osVersion = "test"
    override val appVersion = "1.0.0"
    override val deviceModelHeader = "PC"
    override val isDesktop = true
    override val tcpTuning: TcpTuning? = null
    override var killSwitch: KillSwitch? = null
    override fun networkType() = NetType.ETHERNET
    override fun openUrl(url: String) {}
    override fun copyToClipboard(text: String) {}
    override fun share(text: String) {}
    override fun playAmbient(wav: ByteArray, volume: Float) {}
    override fun stopAmbient() {}
    override suspend fun pickAppFile(title: String): String? = null
    override suspend fun resolveAppPath(path: String): String? = null
    override fun installedApps(): List<AppEntry> = emptyList()
    override suspend fun icmpPing(host: String, timeoutMs: Int): Long? = null
    override suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Long? = null
}
