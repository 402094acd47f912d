/*
 * Runs one ping round for the given servers and publishes each result through the controller. For
 * TCP and ICMP, it hands all targets to pingDirect when direct probes bypass the tunnel, and
 * otherwise publishes a null result for each server. Other methods send the connected, selected
 * server to ActiveServerPing and measure the rest concurrently through Probe. coroutineScope
 * waits for both launched jobs before the finally block runs.
 */
package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Ping
import app.ghostly.core.model.PingMethod
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.Probe
import app.ghostly.core.vpn.VpnState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

suspend fun pingRound(
    controller: GhostlyController, method: PingMethod, targets: List<Server>,
    session: VpnState, settings: AppSettings, url: String,
    previous: Map<String, Ping>, ids: Set<String>,
) {
  try {
    when (method) {
      PingMethod.TCP, PingMethod.ICMP -> if (controller.backend.directProbesBypassTunnel) {
        controller.pingDirect(targets, method, PingPublisher(controller, session, settings, method, url, previous))
      } else {
        targets.forEach { server ->
          controller.publishPing(session, settings, method, url, previous, server.id, null)
        }
      }
      else -> coroutineScope {
        // The connected and selected server is probed on its own; all others go through Probe.
        val connected = session as? VpnState.Connected
        // A server counts as active only if it is both the connected one and the selected one.
        // When the session is not Connected, nothing matches and every target goes through Probe.
        val activeTarget = targets.firstOrNull { it.id == connected?.serverId && it.id == controller._selected.value }
        val independentTargets = targets.filterNot { it == activeTarget }
        if (activeTarget != null) launch { ActiveServerPing(url, activeTarget, controller, session, settings, method, previous).run() }
        if (independentTargets.isNotEmpty()) {
          launch {
            val canTestDirectly = controller.backend.directProbesBypassTunnel
            Probe.measureServers(independentTargets, url, controller::pingMany) { id, ms ->
              // Non-positive results are only kept when direct probes bypass the tunnel.
              controller.publishPing(session, settings, method, url, previous, id, ms?.takeUnless { it <= 0 && !canTestDirectly })
            }
          }
        }
      }
    }
  } finally {
    // This runs on success, failure or cancellation, so these ids never stay marked as pinging.
    controller._pinging.update { it - ids }
    controller.saveUi()
  }
}
