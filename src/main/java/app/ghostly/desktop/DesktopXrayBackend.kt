/*
 * Runs the xray core as a child process: writes the session config from XrayConfigBuilder with server
 * names pinned over DoH, starts `xray run -c <file>`, waits for the in-app SOCKS port and follows the
 * process until it exits, reading the proxy outbounds' byte counters once a second through
 * `xray api statsquery`. Idle servers are pinged through a short-lived core of their own; the running
 * one through the in-app SOCKS port with LoopbackAuth. Also holds the process and proxy helpers the
 * mihomo backend shares.
 */
package app.ghostly.desktop

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.DesktopMode
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.CoreErrors
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnBackend
import app.ghostly.core.vpn.VpnState
import app.ghostly.core.xray.XrayConfigBuilder
import app.ghostly.i18n.tr
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DesktopXrayBackend(private val platform: DesktopPlatform) : VpnBackend {
    /** Folder of the core executables: `-Dghostly.coreDir`, else `core` beside the app. */
    val coreDir: File = System.getProperty("ghostly.coreDir")?.let { File(it).absoluteFile } ?: File(appDir, "core")

    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    override val state: StateFlow<VpnState> = _state.asStateFlow()
    private val _traffic = MutableStateFlow(Traffic())
    override val traffic: StateFlow<Traffic> = _traffic.asStateFlow()

    private val log: MutableList<String> = ArrayList()
    @Volatile private var process: Process? = null
    @Volatile private var port: Int? = null
    @Volatile private var osProxy = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var meter: Job? = null

    override val appPort: Int? get() = port

    /** Windows: the process runs elevated; elsewhere: uid 0. */
    fun isElevated(): Boolean = runCatching {
        if (hostOs == HostOs.WINDOWS) Advapi32Util.isCurrentProcessElevated() else exec("id", "-u").trim() == "0"
    }.getOrDefault(false)

    override suspend fun connect(server: Server, settings: AppSettings) = connect(server, settings, behind = false)

    /** [behind]: mihomo runs in front, taking the OS traffic and metering it, so xray does neither. */
    internal suspend fun connect(server: Server, settings: AppSettings, behind: Boolean) = withContext(Dispatchers.IO) {
        stop()
        _state.value = VpnState.Connecting
        val tun = settings.desktopMode == DesktopMode.TUN
        val app = freePort()
        // The OS proxy is a Windows setting; elsewhere nothing OS-wide is touched.
        val os = if (!behind && !tun && hostOs == HostOs.WINDOWS) freePort() else 0
        val api = if (behind) 0 else freePort()
        val config = DohResolver.pin(XrayConfigBuilder.session(server, settings, app, os, settings.extraProxies, api))
        val file = File(platform.dataDir, "run/xray.json").apply { parentFile.mkdirs(); writeText(config.toString()) }
        synchronized(log) { log.clear() }
        val p = runCatching { startCore(listOf(File(coreDir, exeName).path, "run", "-c", file.path), log) }
            .getOrElse { e ->
                _state.value = VpnState.Failed(CoreErrors.describe(listOf(e.message.orEmpty()), tun))
                return@withContext
            }
        if (!waitPort(p, app)) {
            p.destroy()
            val tail = synchronized(log) { log.takeLast(6) }
            _state.value = VpnState.Failed(
                if (p.waitFor(3, TimeUnit.SECONDS)) CoreErrors.describe(tail, tun) else tr("ядро не открыло порт"),
            )
            return@withContext
        }
        process = p
        port = app
        if (os > 0) osProxy = systemProxy(os)
        _state.value = VpnState.Connected(System.currentTimeMillis(), server.id)
        if (api > 0) meter = scope.launch { readTraffic(api) }
        p.onExit().thenRun {
            // A process we stopped ourselves is no longer the current one.
            if (process !== p) return@thenRun
            stop()
            _state.value = VpnState.Failed(CoreErrors.describe(synchronized(log) { log.takeLast(6) }, tun))
        }
        Unit
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        stop()
        _state.value = VpnState.Idle
    }

    internal fun stop() {
        val p = process
        process = null
        port = null
        if (osProxy) osProxy = !systemProxy(null)
        p?.let(::stopProcess)
        meter?.cancel()
        meter = null
        _traffic.value = Traffic()
    }

    /** Once a second: speeds are the counters' growth since the last reading, totals the counters. */
    private suspend fun CoroutineScope.readTraffic(api: Int) {
        var up = 0L
        var down = 0L
        while (isActive) {
            delay(1_000)
            // A failed query skips a reading; the counters keep growing in the core meanwhile.
            val (u, d) = runCatching { proxyBytes(api) }.getOrNull() ?: continue
            if (isActive) _traffic.value = Traffic(u - up, d - down, u, d)
            up = u
            down = d
        }
    }

    /** Bytes up and down of the proxy outbounds (all but direct, block and api) since the core started. */
    private fun proxyBytes(api: Int): Pair<Long, Long> {
        val out = exec(File(coreDir, exeName).path, "api", "statsquery", "--server=127.0.0.1:$api")
        var up = 0L
        var down = 0L
        Json.parseToJsonElement(out).jsonObject["stat"]?.jsonArray.orEmpty().forEach { stat ->
            // "outbound>>>proxy>>>traffic>>>uplink"; a zero counter comes without its value.
            val name = stat.jsonObject["name"]!!.jsonPrimitive.content.split(">>>")
            if (name[0] != "outbound" || name[1] in listOf("direct", "block", "api")) return@forEach
            val bytes = stat.jsonObject["value"]?.jsonPrimitive?.content?.toLong() ?: 0L
            if (name[3] == "uplink") up += bytes else down += bytes
        }
        return up to down
    }

    /** Through a short-lived core of [server] with a SOCKS inbound of its own. */
    override suspend fun ping(server: Server, url: String): Long = withContext(Dispatchers.IO) {
        val socks = freePort()
        val file = File(platform.dataDir, "run/probe-$socks.json")
        file.parentFile.mkdirs()
        file.writeText(XrayConfigBuilder.probe(server, socks).toString())
        val p = startCore(listOf(File(coreDir, exeName).path, "run", "-c", file.path), ArrayList())
        try {
            if (waitPort(p, socks)) socksGet(url, socks, PING_TIMEOUT_MS) else -1L
        } finally {
            stopProcess(p)
            file.delete()
        }
    }

    override suspend fun pingRunning(server: Server, url: String): Long? = port?.let { healthCheck(url) }

    override suspend fun healthCheck(url: String): Long = withContext(Dispatchers.IO) {
        port?.let { socksGet(url, it, PING_TIMEOUT_MS) } ?: -1L
    }

    override fun coreVersion(): String =
        runCatching { exec(File(coreDir, exeName).path, "version").lineSequence().first().trim() }.getOrDefault("")

    override suspend fun coreLogs(): String? = synchronized(log) { log.joinToString("\n") }.ifEmpty { null }

    companion object {
        val exeName: String = if (hostOs == HostOs.WINDOWS) "xray.exe" else "xray"
        private const val PING_TIMEOUT_MS = 5000
    }
}

/** Ports handed out lately: the OS may give a port just closed again at once, and one session takes several. */
private val recentPorts = ArrayDeque<Int>()

/** A free TCP port on the loopback, none of the last ones handed out. */
internal fun freePort(): Int = synchronized(recentPorts) {
    generateSequence { ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort } }
        .first { it !in recentPorts }
        .also { recentPorts.addLast(it); if (recentPorts.size > 32) recentPorts.removeFirst() }
}

/** Starts a core; its output lines go to [log], which keeps the last 200. */
internal fun startCore(cmd: List<String>, log: MutableList<String>): Process {
    val p = ProcessBuilder(cmd).directory(File(cmd.first()).absoluteFile.parentFile).redirectErrorStream(true).start()
    Thread {
        runCatching {
            p.inputStream.bufferedReader().forEachLine { line ->
                synchronized(log) {
                    log += line
                    if (log.size > 200) log.removeAt(0)
                }
            }
        }
    }.apply { isDaemon = true }.start()
    return p
}

internal fun stopProcess(p: Process) {
    p.destroy()
    if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
}

/** Waits until [port] accepts on the loopback while [p] lives; false on exit or after 10 s. */
internal suspend fun waitPort(p: Process, port: Int, timeoutMs: Long = 10_000): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (p.isAlive && System.currentTimeMillis() < end) {
        val open = runCatching {
            Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200) }
        }.isSuccess
        if (open) return true
        delay(100)
    }
    return false
}

/**
 * Time in ms of an HTTP GET of [url] through the loopback SOCKS [port], or -1. The SOCKS login is
 * the one LoopbackAuthenticator hands to loopback proxies.
 */
internal fun socksGet(url: String, port: Int, timeoutMs: Int): Long = runCatching {
    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val c = URI(url).toURL().openConnection(proxy) as HttpURLConnection
    c.connectTimeout = timeoutMs
    c.readTimeout = timeoutMs
    c.instanceFollowRedirects = false
    val t0 = System.nanoTime()
    try {
        c.responseCode
        (System.nanoTime() - t0) / 1_000_000
    } finally {
        c.disconnect()
    }
}.getOrDefault(-1L)

/**
 * Windows PROXY mode: points the user's Internet Settings at 127.0.0.1:[port], or turns the proxy off
 * when null. True when the registry took it; elsewhere nothing is set and false comes back.
 */
internal fun systemProxy(port: Int?): Boolean {
    if (hostOs != HostOs.WINDOWS) return false
    return runCatching {
        val key = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
        if (port != null) Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, "ProxyServer", "127.0.0.1:$port")
        Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, key, "ProxyEnable", if (port != null) 1 else 0)
    }.isSuccess
}
