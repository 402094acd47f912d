/*
 * Runs the mihomo core as a child process: builds the session from MihomoConfig.plan with fresh
 * loopback ports and a random controller secret (on the xray core, in front of the xray backend it
 * starts), starts `mihomo -d <dir> -f <file>`, waits for the controller, applies the plan's picks and
 * hands the process to watchProcess; a stopped core's folder is removed. Latency goes through the
 * controller's delay API, of the running core or of a short-lived one started for the measurement.
 */
package app.ghostly.desktop

import app.ghostly.core.mihomo.MihomoApi
import app.ghostly.core.mihomo.MihomoConfig
import app.ghostly.core.mihomo.MihomoCore
import app.ghostly.core.mihomo.MihomoIngress
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.CoreType
import app.ghostly.core.model.DesktopMode
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.CoreErrors
import app.ghostly.core.vpn.LoopbackAuth
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnState
import app.ghostly.core.xray.LocalProxy
import app.ghostly.i18n.tr
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

class DesktopMihomoBackend(
    private val platform: DesktopPlatform,
    private val xray: DesktopXrayBackend,
) : MihomoCore {
    val exe: File get() = File(xray.coreDir, if (hostOs == HostOs.WINDOWS) "mihomo.exe" else "mihomo")

    @Volatile override var api: MihomoApi? = null
        private set

    internal val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    override val state: StateFlow<VpnState> = _state.asStateFlow()
    internal val _traffic = MutableStateFlow(Traffic())
    override val traffic: StateFlow<Traffic> = _traffic.asStateFlow()

    /** Recent core output; lock it to read. */
    internal val log: MutableList<String> = ArrayList()
    @Volatile internal var tunMode = false
    /** Whether the last session ran in front of the xray core, which then connects to the server. */
    @Volatile var inFront = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var process: Process? = null
    @Volatile private var watch: Job? = null
    @Volatile private var port: Int? = null
    @Volatile private var osProxy = false
    /** Ids of the servers the running config holds as proxies of their own name. */
    @Volatile private var session: Set<String> = emptySet()

    override val appPort: Int? get() = port

    override suspend fun connect(server: Server, profile: Profile?, settings: AppSettings, stored: Map<String, String>) =
        withContext(Dispatchers.IO) {
            stopBlocking()
            _state.value = VpnState.Connecting
            tunMode = settings.desktopMode == DesktopMode.TUN
            // On the xray core mihomo only stands in front (TUN, split apps): xray runs the server behind it.
            inFront = settings.core == CoreType.XRAY && profile?.mihomo == null
            if (inFront) {
                xray.connect(server, settings, behind = true)
                (xray.state.value as? VpnState.Failed)?.let { _state.value = it; return@withContext }
            }
            val ingress = MihomoIngress(
                controllerPort = freePort(),
                secret = UUID.randomUUID().toString(),
                appPort = freePort(),
                // The xray core's in-app SOCKS, for a plan that chains through it.
                proxy = xray.appPort?.let { LocalProxy(port = it, user = LoopbackAuth.user, pass = LoopbackAuth.pass) },
                proxyProcess = DesktopXrayBackend.exeName,
                // The OS proxy is a Windows setting; elsewhere nothing OS-wide is touched.
                osHttpPort = if (!tunMode && hostOs == HostOs.WINDOWS) freePort() else 0,
                tun = if (tunMode) MihomoIngress.Tun(TUN_NAME, TUN_MTU) else null,
            )
            val plan = MihomoConfig.plan(server, profile, settings, ingress, stored)
            val names = (plan.config["proxies"] as JsonArray).mapTo(HashSet(), MihomoConfig::name)
            synchronized(log) { log.clear() }
            val (p, client) = boot(plan.config, ingress) ?: run {
                if (inFront) xray.stop()
                _state.value = VpnState.Failed(tr("Mihomo остановился: ") + CoreErrors.describe(synchronized(log) { log.takeLast(6) }, tunMode))
                return@withContext
            }
            for (pick in plan.picks) {
                val node = pick.choice
                    ?: pick.provider?.let { client.providerProxies(it).getOrNull(pick.providerIndex) }
                    ?: continue
                client.select(pick.group, node)
            }
            process = p
            api = client
            session = (profile?.servers ?: listOf(server)).filter { it.name in names }.map { it.id }.toSet()
            port = ingress.appPort
            if (ingress.osHttpPort > 0) osProxy = systemProxy(ingress.osHttpPort)
            _state.value = VpnState.Connected(System.currentTimeMillis(), server.id)
            watch = scope.launch {
                // Behind mihomo, xray's failure is the session's.
                if (inFront) launch { val f = xray.state.first { it is VpnState.Failed }; stopBlocking(); _state.value = f }
                watchProcess(this, p, client)
            }
        }

    /** Starts mihomo on [config] and waits for its controller; null (process gone) when it never answers. */
    private suspend fun boot(config: kotlinx.serialization.json.JsonObject, ingress: MihomoIngress): Pair<Process, MihomoApi>? {
        val dir = File(platform.dataDir, "run/mihomo-${ingress.controllerPort}").apply { mkdirs() }
        val file = File(dir, "config.json").apply { writeText(config.toString()) }
        val client = MihomoApi(ingress.controllerPort, ingress.secret)
        val p = runCatching { startCore(listOf(exe.path, "-d", dir.path, "-f", file.path), log) }
            .getOrElse { e -> synchronized(log) { log += e.message.orEmpty() }; stopCore(null, client); return null }
        val end = System.currentTimeMillis() + BOOT_MS
        while (p.isAlive && System.currentTimeMillis() < end) {
            if (client.version() != null) return p to client
            delay(150)
        }
        stopCore(p, client)
        return null
    }

    /** Stops a core [boot] started and removes its folder. */
    private fun stopCore(p: Process?, client: MihomoApi) {
        client.close()
        p?.let(::stopProcess)
        File(platform.dataDir, "run/mihomo-${client.port}").deleteRecursively()
    }

    /** Stops the core, its watch and the OS proxy; the state is left to the caller. */
    fun stopBlocking() {
        watch?.cancel()
        watch = null
        val p = process
        val client = api
        process = null
        port = null
        api = null
        session = emptySet()
        if (osProxy) osProxy = !systemProxy(null)
        client?.let { stopCore(p, it) }
        // xray behind mihomo goes with it.
        if (inFront) xray.stop()
        _traffic.value = Traffic()
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        stopBlocking()
        _state.value = VpnState.Idle
    }

    override suspend fun ping(server: Server, url: String): Long {
        var ms = -1L
        pingMany(listOf(server), url) { _, v -> ms = v }
        return ms
    }

    override suspend fun pingMany(servers: List<Server>, url: String, onResult: (id: String, ms: Long) -> Unit) =
        measure(servers, null, url, onResult)

    override suspend fun pingProfile(servers: List<Server>, profile: Profile, url: String, onResult: (String, Long) -> Unit) =
        measure(servers, profile, url, onResult)

    /**
     * Delays of the running session's servers through its controller; the others through a short-lived
     * core of just those servers: [profile]'s mihomo config, else their links, each named by its id.
     */
    private suspend fun measure(servers: List<Server>, profile: Profile?, url: String, onResult: (String, Long) -> Unit) {
        val running = api
        val (live, rest) = servers.partition { running != null && it.id in session }
        if (live.isNotEmpty()) coroutineScope { measureServers(live, onResult, running!!, url) }
        if (rest.isEmpty()) return
        withContext(Dispatchers.IO) {
            val own = profile?.takeIf { it.mihomo != null }
            val named = if (own != null) rest else rest.map { it.copy(name = it.id) }
            val ingress = MihomoIngress(freePort(), UUID.randomUUID().toString())
            val plan = MihomoConfig.plan(named.first(), own ?: Profile("", "", servers = named), AppSettings(), ingress)
            val (p, client) = boot(plan.config, ingress) ?: return@withContext rest.forEach { onResult(it.id, -1L) }
            try {
                coroutineScope { measureServers(named, onResult, client, url) }
            } finally {
                stopCore(p, client)
            }
        }
    }

    override suspend fun pingRunning(server: Server, url: String): Long? = port?.let { healthCheck(url) }

    override suspend fun healthCheck(url: String): Long = withContext(Dispatchers.IO) {
        port?.let { socksGet(url, it, 5000) } ?: -1L
    }

    override fun coreVersion(): String =
        runCatching { exec(exe.path, "-v").lineSequence().first().trim() }.getOrDefault("")

    override suspend fun coreLogs(): String? = synchronized(log) { log.joinToString("\n") }.ifEmpty { null }

    private companion object {
        const val BOOT_MS = 15_000L
        const val TUN_NAME = "Ghostly"
        const val TUN_MTU = 1500
    }
}

/** Delay of [server]'s proxy through mihomo, within a permit of [gate]; -1 on error. */
internal suspend fun measureServer(
    gate: Semaphore,
    onResult: (id: String, ms: Long) -> Unit,
    server: Server,
    client: MihomoApi,
    url: String,
) = gate.withPermit {
    onResult(server.id, client.delay(server.name, url))
}
