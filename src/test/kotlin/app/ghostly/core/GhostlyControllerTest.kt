/*
 * Runs GhostlyController end to end against the hosts.py script started through StandIn, with a
 * temporary data directory and system properties pointing the cores, DNS-over-HTTPS lookups and
 * update checks at that script. Most tests build the controller as the desktop app does and drive
 * it through imports, selection, connect and disconnect, waiting on its flows with a 20 s limit.
 * The failover and profile-deletion tests instead save profiles straight into the store and pair a
 * DesktopPlatform with TestBackend, whose outcomes per server are fixed. Every controller is
 * registered in live so that done stops it before the process is killed and the directory removed.
 */
package app.ghostly.core

import app.ghostly.StandIn
import app.ghostly.core.account.CabinetIntent
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.DesktopMode
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.vpn.LoopbackAuthenticator
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnBackend
import app.ghostly.core.vpn.VpnState
import app.ghostly.desktop.DesktopPlatform
import app.ghostly.desktopController
import app.ghostly.i18n.tr
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The controller as Main.kt builds it: DesktopPlatform and the dual-core backend over the stand-in cores and hosts. */
class GhostlyControllerTest {
    /**
     * The script is started when the test instance is built and destroyed in done; base is the
     * address it printed.
     */
    private val hosts = StandIn("hosts.py")
    private val base = hosts.base
    private val dir: File = Files.createTempDirectory("ghostly-ctl").toFile()
    private val live = mutableListOf<GhostlyController>()

    /**
     * The properties are set before any controller is built, so every controller reads these paths
     * and endpoints.
     */
    init {
        System.setProperty("ghostly.coreDir", File("stubs").absolutePath)
        System.setProperty("ghostly.dataDir", dir.path)
        System.setProperty("ghostly.doh", "$base/dns-query?type=A&name=")
        System.setProperty("ghostly.updates", "$base/update/release.json")
        LoopbackAuthenticator.install()
    }

    /**
     * Registering in live lets done stop it; the ping URL is pointed at the script's generate_204
     * path.
     */
    private fun controller(): GhostlyController {
        return desktopController().also {
            live += it
            it.updateSettings { s -> s.copy(pingUrl = "$base/generate_204") }
        }
    }

    @AfterTest
    fun done() {
        // Controllers are stopped first, while the script and data directory still exist.
        runBlocking { live.forEach { it.stop() } }
        hosts.process.destroy()
        dir.deleteRecursively()
    }

    @Test
    fun importsASubscriptionConnectsPingsAndDisconnects() = runBlocking<Unit> {
        val c = controller()
        // The first matching profile list is awaited, since the import finishes asynchronously.
        c.import("$base/sub/demo")
        val p = await(c.profiles) { it.isNotEmpty() }.single()
        assertEquals("Ghostly Demo" to "$base/sub/demo", p.name to p.url)
        assertEquals(107374182400L, p.info?.total)
        assertEquals(p.servers.first().id, await(c.selected) { it != null }, "the first server of the first subscription is selected")
        c.import("ghostly://renew")
        withTimeout(5_000) { c.openCabinet.first() }
        assertEquals(CabinetIntent("renew"), c.cabinet.intent.value)

        val server = p.servers[1]
        c.select(server)
        c.connect()
        assertEquals(server.id, (await(c.state) { it is VpnState.Connected } as VpnState.Connected).serverId)
        // Connected re-pings the server through the tunnel.
        assertTrue(await(c.pings) { it[server.id]?.ok == true && !c.pinging.value.contains(server.id) }.getValue(server.id).ms > 0)
        c.disconnect()
        // The state is already Idle when disconnect returns.
        assertEquals(VpnState.Idle, c.state.value)
        // While idle, each server is pinged through a short-lived core, and pinging empties once
        // all are done.
        c.pingServers(p.servers)
        await(c.pinging) { it.isEmpty() }
        assertTrue(p.servers.all { c.pings.value[it.id] != null }, "idle servers pinged through short-lived cores")
    }

    @Test
    fun settingsProfilesAndSelectionSurviveARestart() = runBlocking<Unit> {
        val c = controller()
        c.import("$base/sub/demo")
        val server = await(c.profiles) { it.isNotEmpty() }.single().servers.last()
        c.updateSettings { it.copy(desktopMode = DesktopMode.TUN, autoFailover = false) }
        c.select(server)
        c.toggleFavorite(server.id)
        // Stopping first writes the settings so the second controller reads them from the same
        // directory.
        c.stop()
        // Main.kt reads the raw file before the controller exists.
        assertTrue(File(dir, "settings.json").readText().replace(" ", "").contains("\"desktopMode\":\"TUN\""))
        val again = controller()
        assertEquals(c.settings.value, again.settings.value)
        assertEquals(server, again.selectedServer())
        assertEquals(setOf(server.id), again.favorites.value)
    }

    @Test
    fun theSameLinksInTwoSubscriptionsAreTwoServersWithStableIds() = runBlocking<Unit> {
        val c = controller()
        c.import("$base/sub/demo")
        await(c.profiles) { it.size == 1 }
        c.import("$base/sub/demo.b64")
        // The same subscription in a second encoding yields two profiles with the same links.
        val (a, b) = await(c.profiles) { it.size == 2 }
        assertEquals(a.servers.map { it.link }, b.servers.map { it.link })
        assertTrue(a.servers.none { s -> b.servers.any { it.id == s.id } }, "each profile's servers have ids of their own")
        c.refresh(b.id)
        // A later updatedAt is what shows the refresh has landed.
        val again = await(c.profiles) { it.last().updatedAt > b.updatedAt }.last()
        assertEquals(b.servers.map { it.id }, again.servers.map { it.id }, "a refresh keeps the ids")
    }

    @Test
    fun aManualUpdateCheckSaysWhatItFound() = runBlocking<Unit> {
        val c = controller()
        // The wait for the first event starts before the check runs and allows 10 s.
        val said = async { withTimeout(10_000) { c.events.first() } }
        UpdateCheckTask(c, manual = true).run()
        assertEquals(tr("Вышла версия {0} — можно обновиться", "9.9.9"), said.await())
        assertEquals("9.9.9", c.updater.offer.value?.version)
    }

    @Test
    fun aFailingServerFailsOverToAnother() = runBlocking<Unit> {
        // No stand-in core fails one server and not another, so this backend does.
        val c = testController(TestBackend(dead = setOf("s0")))
        // With autoReconnect off, the failover path is what moves the tunnel from s0.
        c.updateSettings { it.copy(autoReconnect = false) }
        c.select(c.server("s0")!!)
        c.connect()
        val up = await(c.state) { it is VpnState.Connected } as VpnState.Connected
        assertNotEquals("s0", up.serverId)
        // The selection follows the server that actually connected.
        assertEquals(up.serverId, c.selected.value)
    }

    @Test
    fun theGuardFailsOverFromAServerThatStoppedAnswering() = runBlocking<Unit> {
        // s0 connects but fails its health checks, so only the guard can move away from it.
        val c = testController(TestBackend(dead = emptySet(), silent = setOf("s0")))
        c.select(c.server("s0")!!)
        c.connect()
        // Two missed checks, 20 s apart.
        assertNotEquals("s0", (withTimeout(60_000) { c.state.first { it is VpnState.Connected && it.serverId != "s0" } } as VpnState.Connected).serverId)
    }

    @Test
    fun deletingTheConnectedProfileMovesTheTunnel() = runBlocking<Unit> {
        val c = testController(TestBackend(dead = emptySet()), Profile("p2", "Other", servers = listOf(testServer(9, "🇯🇵 Japan"))))
        c.select(c.server("s0")!!)
        c.connect()
        await(c.state) { it is VpnState.Connected }
        c.deleteProfile("p1")
        // s9 is the only server outside the deleted profile, so the tunnel lands there.
        assertEquals("s9", (await(c.state) { it is VpnState.Connected && it.serverId != "s0" } as VpnState.Connected).serverId)
    }

    /**
     * Ids are s plus the index, and ports are 10001 plus the index, all on the loopback host.
     */
    private fun testServer(i: Int, name: String) =
        Server("s$i", name, "vless", "127.0.0.1", 10001 + i, outbound = buildJsonObject { put("protocol", "vless") })

    /** A controller over [backend] with profile p1 of three servers s0..s2, and [more]. */
    private fun testController(backend: VpnBackend, vararg more: Profile): GhostlyController {
        val servers = listOf("🇩🇪 Germany", "🇳🇱 Netherlands", "🇫🇮 Finland").mapIndexed { i, name -> testServer(i, name) }
        // The profiles are written before the controller is built so that it loads them at start.
        ProfileStore(FileStore(dir.path), null).save(listOf(Profile("p1", "Test", servers = servers)) + more)
        return GhostlyController(DesktopPlatform(), backend).also { live += it }
    }

    /**
     * Blocks the caller and returns the first value that satisfies ok, failing after 20 s.
     */
    private fun <T> await(flow: Flow<T>, ok: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { flow.first(ok) } }
}

/** A backend that connects at once, fails the [dead] servers, answers pings in 42 ms and health checks but on [silent] servers. */
private class TestBackend(private val dead: Set<String>, private val silent: Set<String> = emptySet()) : VpnBackend {
    override val state = MutableStateFlow<VpnState>(VpnState.Idle)
    override val traffic = MutableStateFlow(Traffic())
    override suspend fun connect(server: Server, settings: AppSettings) {
        // Both states are set in one call, so a StateFlow collector may see only the final one.
        state.value = VpnState.Connecting
        // A dead server ends in Failed; any other is Connected at once, stamped with
        // GhostlyController.now().
        state.value = if (server.id in dead) VpnState.Failed("dead") else VpnState.Connected(GhostlyController.now(), server.id)
    }
    override suspend fun disconnect() { state.value = VpnState.Idle }
    /**
     * Dead servers ping -1, every other server 42.
     */
    override suspend fun ping(server: Server, url: String) = if (server.id in dead) -1L else 42L
    /**
     * Only a connected silent server answers -1; when not connected the server id is null, which
     * is never in silent, so the answer is 42.
     */
    override suspend fun healthCheck(url: String) = if ((state.value as? VpnState.Connected)?.serverId in silent) -1L else 42L
    override fun coreVersion() = "test"
}
