package app.ghostly.core.vpn

/** What the core and the UI need from the operating system the app runs on. */
interface PlatformInfo {
    /** Folder for settings, profiles and run files. */
    val dataDir: String
    /** Stable id of this machine. */
    val hwid: String
    val os: String
    val osVersion: String
    val appVersion: String
    /** ASCII-safe device model for request headers. */
    val deviceModelHeader: String
    val isDesktop: Boolean
    /** TCP autotuning fix, where the OS has one. */
    val tcpTuning: TcpTuning?
    var killSwitch: KillSwitch?

    fun networkType(): NetType
    fun openUrl(url: String)
    fun copyToClipboard(text: String)
    fun share(text: String)

    /** Loops [wav] at [volume] (0..1) until [stopAmbient]. */
    fun playAmbient(wav: ByteArray, volume: Float)
    fun stopAmbient()

    /** Asks the user for a program file; null when cancelled. */
    suspend fun pickAppFile(title: String): String?
    /** The split-tunnel key for an existing program at [path], or null when there is none. */
    suspend fun resolveAppPath(path: String): String?
    /** Programs the user may pick for split tunnelling. */
    fun installedApps(): List<AppEntry>

    /** Round trip of one ICMP echo in ms, or null. */
    suspend fun icmpPing(host: String, timeoutMs: Int): Long?
    /** Time to open a TCP connection in ms, or null. */
    suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Long?

    /** An address for [host] from outside the system resolver (DNS over HTTPS), or null. */
    suspend fun resolvePinned(host: String): String? = null
}

/** A program for split tunnelling: [exe] is its key (executable name or path). */
data class AppEntry(val exe: String, val label: String, val running: Boolean = false) {
    val packageName: String get() = exe
}

/** What a probe saw when a server did not answer: blocking on the path, not the server. */
@kotlinx.serialization.Serializable
enum class BlockVerdict { DPI, BLOCKED }
