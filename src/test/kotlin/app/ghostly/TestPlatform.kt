/*
 * Implements PlatformInfo with fixed answers and no side effects, so core code can run in tests
 * without the desktop platform. Only the data directory, version, hardware id and device header
 * can be chosen through the constructor.
 */
package app.ghostly

import app.ghostly.core.vpn.AppEntry
import app.ghostly.core.vpn.KillSwitch
import app.ghostly.core.vpn.NetType
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.TcpTuning

/** An OS that does nothing, for the core parts tested without the desktop platform. */
open class TestPlatform(
    override val dataDir: String = "",
    override val appVersion: String = "1.0.0",
    override val hwid: String = "test-hwid-1",
    override val deviceModelHeader: String = "Тест PC",
) : PlatformInfo {
    /**
     * Fixed identity values; every instance reports the same OS, version and desktop flag.
     */
    override val os = "Linux"
    override val osVersion = "6.1"
    override val isDesktop = true
    override val tcpTuning: TcpTuning? = null
    /**
     * Settable so a test can attach a KillSwitch; it starts as null.
     */
    override var killSwitch: KillSwitch? = null
    override fun networkType() = NetType.ETHERNET
    /**
     * Actions that would touch the system do nothing and return Unit.
     */
    override fun openUrl(url: String) = Unit
    override fun copyToClipboard(text: String) = Unit
    override fun share(text: String) = Unit
    override fun playAmbient(wav: ByteArray, volume: Float) = Unit
    override fun stopAmbient() = Unit
    /**
     * Lookups and pings return null or an empty list, so callers take their no-answer path.
     */
    override suspend fun pickAppFile(title: String): String? = null
    override suspend fun resolveAppPath(path: String): String? = null
    override fun installedApps() = emptyList<AppEntry>()
    override suspend fun icmpPing(host: String, timeoutMs: Int): Long? = null
    override suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Long? = null
}
