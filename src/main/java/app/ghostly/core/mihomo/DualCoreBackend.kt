/*
 * Puts the xray and mihomo backends behind one VpnBackend: a connect runs mihomo when the settings
 * ask for it, the profile is a mihomo config, or TUN or split apps need it in front of xray, else
 * xray, and stops the other. State and traffic follow the active core; every other call goes to it.
 */
package app.ghostly.core.mihomo

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.CoreType
import app.ghostly.core.model.DesktopMode
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.model.SplitMode
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnBackend
import app.ghostly.core.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class DualCoreBackend(val xray: VpnBackend, val mihomo: MihomoCore) : MihomoCore {
    private val active = MutableStateFlow<VpnBackend>(xray)
    private val core: VpnBackend get() = active.value

    /** True while mihomo is the active core. */
    val onMihomo: Boolean get() = core === mihomo

    // Unconfined: a core's new state reaches these flows on the thread that set it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    override val state: StateFlow<VpnState> =
        active.flatMapLatest { it.state }.stateIn(scope, SharingStarted.Eagerly, xray.state.value)
    override val traffic: StateFlow<Traffic> =
        active.flatMapLatest { it.traffic }.stateIn(scope, SharingStarted.Eagerly, xray.traffic.value)

    override val api: MihomoApi? get() = if (onMihomo) mihomo.api else null

    override suspend fun connect(server: Server, profile: Profile?, settings: AppSettings, stored: Map<String, String>) {
        // On the xray core, TUN and split apps need mihomo in front; it runs the server through xray.
        val front = settings.desktopMode == DesktopMode.TUN || (settings.splitMode != SplitMode.OFF && settings.splitApps.isNotEmpty())
        val next: VpnBackend = if (settings.core == CoreType.MIHOMO || profile?.mihomo != null || front) mihomo else xray
        val other = if (next === mihomo) xray else mihomo
        other.disconnect()
        active.value = next
        if (next === mihomo) mihomo.connect(server, profile, settings, stored) else xray.connect(server, settings)
    }

    /** Stops both: xray may run behind mihomo. */
    override suspend fun disconnect() {
        mihomo.disconnect()
        xray.disconnect()
    }

    override fun needsPermission(): Boolean = core.needsPermission()

    override suspend fun requestPermission(): Boolean = core.requestPermission()

    override suspend fun ping(server: Server, url: String): Long = core.ping(server, url)

    override suspend fun pingMany(servers: List<Server>, url: String, onResult: (id: String, ms: Long) -> Unit) =
        core.pingMany(servers, url, onResult)

    override suspend fun pingProfile(servers: List<Server>, profile: Profile, url: String, onResult: (String, Long) -> Unit) =
        mihomo.pingProfile(servers, profile, url, onResult)

    override suspend fun pingRunning(server: Server, url: String): Long? = core.pingRunning(server, url)

    override suspend fun healthCheck(url: String): Long = core.healthCheck(url)

    override val directProbesBypassTunnel: Boolean get() = core.directProbesBypassTunnel

    override val appPort: Int? get() = core.appPort

    override fun coreVersion(): String = core.coreVersion()

    override suspend fun switchInPlace(server: Server): Boolean = core.switchInPlace(server)

    override suspend fun coreLogs(): String? = core.coreLogs()
}
