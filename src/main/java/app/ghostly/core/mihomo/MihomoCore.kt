/*
 * Defines the Mihomo backend contract on top of VpnBackend, adding a profile-aware connect and
 * batch pinging.
 */
package app.ghostly.core.mihomo

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.VpnBackend

interface MihomoCore : VpnBackend {
    val api: MihomoApi?
    suspend fun connect(server: Server, profile: Profile?, settings: AppSettings, stored: Map<String, String> = emptyMap())
    /**
     * The generic backend connect forwards with no profile and empty stored values.
     */
    override suspend fun connect(server: Server, settings: AppSettings) = connect(server, null, settings)

    /** Default: reports every server as unreachable (-1). */
    suspend fun pingProfile(servers: List<Server>, profile: Profile, url: String, onResult: (String, Long) -> Unit) {
        // Gives each server exactly one callback, keyed by its id.
        servers.forEach { onResult(it.id, -1L) }
    }
}
