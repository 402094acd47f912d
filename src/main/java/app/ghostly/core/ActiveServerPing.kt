/*
 * Refreshes the connected server's delay. It probes through the live tunnel with Probe.measure
 * first, and only a null result falls back to Probe.measureServers with the backend's pingMany.
 * Both paths publish under the same captured context.
 */
package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Ping
import app.ghostly.core.model.PingMethod
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.Probe
import app.ghostly.core.vpn.VpnState

/**
 * Measures the active server through the running tunnel; when that yields nothing,
 * falls back to pinging it through the backend. Non-positive delays are published as null.
 */
internal class ActiveServerPing(
    private val url: String,
    private val active: Server,
    private val controller: GhostlyController,
    private val session: VpnState,
    private val settings: AppSettings,
    private val method: PingMethod,
    private val previous: Map<String, Ping>,
) {
    suspend fun run() {
        val activeMs = Probe.measure(url) { target -> controller.backend.pingRunning(active, target) }
        // Any non-null result skips the fallback, even zero or negative; for example, 0 is
        // published as null rather than retried.
        if (activeMs != null) {
            GhostlyController.publishPing(
                controller,
                session,
                settings,
                method,
                url,
                previous,
                active.id,
                if (activeMs > 0) activeMs else null,
            )
        } else {
            // The fallback maps null, 0 or negative values to null, so only positive delays are
            // published.
            Probe.measureServers(listOf(active), url, controller.backend::pingMany) { id, v ->
                val ms = if (v == null || v <= 0) null else v
                GhostlyController.publishPing(controller, session, settings, method, url, previous, id, ms)
            }
        }
    }
}
