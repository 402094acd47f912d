package app.ghostly.core.model

import kotlinx.serialization.Serializable

/** The user's settings, saved as settings.json in the data dir. */
@Serializable
data class AppSettings(
    val language: String = "system",
    val accent: ThemeAccent = ThemeAccent.GHOST,
    val autoConnect: Boolean = false,
    val startOnBoot: Boolean = false,
    val closeToTray: Boolean = true,
    val sounds: Boolean = true,
    val soundVolume: Float = 0.5f,
    val core: CoreType = CoreType.XRAY,
    /** Main.kt reads the raw file for `"desktopMode":"TUN"`: keep this name. */
    val desktopMode: DesktopMode = DesktopMode.PROXY,
    val routing: RoutingMode = RoutingMode.SMART,
    val splitMode: SplitMode = SplitMode.OFF,
    val splitApps: Set<String> = emptySet(),
    /** Apps added by path, beside the ones the platform lists. */
    val customAppPaths: Set<String> = emptySet(),
    val extraProxies: List<ExtraProxy> = emptyList(),
    val pingMethod: PingMethod = PingMethod.URL,
    val pingUrl: String = DEFAULT_PING_URL,
    val autoReconnect: Boolean = true,
    val autoFailover: Boolean = true,
    val smartGuard: Boolean = true,
    val killSwitch: Boolean = false,
    val autoUpdateSubs: Boolean = true,
    val autoInstallUpdates: Boolean = false,
    val tcpTipDismissed: Boolean = false,
) {
    companion object {
        /** `-Dghostly.pingUrl=<url>` points the probes elsewhere. */
        val DEFAULT_PING_URL = System.getProperty("ghostly.pingUrl") ?: "https://www.gstatic.com/generate_204"
    }
}
