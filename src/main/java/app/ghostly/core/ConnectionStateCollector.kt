/*
 * Collects VPN states and drives the controller's side effects. On Connected it reports the
 * connect time, resets the attempt counters, lifts the kill switch, starts the guard and re-pings
 * the server. On Failed it reports the attempt and, if the user still wants a connection, locks
 * traffic before recovery. Every other state just stops the guard.
 */
package app.ghostly.core

import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Reacts to changes of the connection state.
 */
internal class ConnectionStateCollector(
    private val controller: GhostlyController,
    private val scope: CoroutineScope,
) : FlowCollector<VpnState> { override suspend fun emit(value: VpnState) {
    when (value) {
        is VpnState.Connected -> {
            // Elapsed time is clamped to at least 1, so a success never reports 0, the value the
            // Failed branch uses; started at 1000 and connected at 1000 reports 1.
            controller.connectStarted?.let { (srv, at) ->
                controller.report("connect", srv, (GhostlyController.now() - at).coerceAtLeast(1))
            }
            // Cleared after reporting so a later state does not report the same attempt again.
            controller.connectStarted = null
            // Success feedback is given only when the user asked for the connection.
            if (controller.userWantsConnection) controller.haptic(Haptic.SUCCESS, false)
            controller.failoverAttempts = 0
            controller.retryAttempts = 0        // a successful connect resets the retry counters
            controller.releaseKillSwitch()      // traffic flows again → lift the lockdown
            controller.startGuard()
            // Refresh the ping of the server just connected to.
            controller.server(value.serverId)?.let { controller.pingServers(listOf(it)) }
            // Auto-update on connect when opted in: one quiet refresh of subscriptions after 3 seconds.
            if (controller._settings.value.autoUpdateSubs) scope.launch(Dispatchers.IO) {
                delay(3_000); controller.refreshAll()
            }
        }
        is VpnState.Failed -> {
            // A failed attempt is reported with duration 0.
            controller.connectStarted?.let { (srv, _) -> controller.report("connect", srv, 0) }
            controller.connectStarted = null
            // The guard only runs while connected, so it is stopped here and for every other
            // state.
            controller.stopGuard()
            // The tunnel died while the user still wanted it on: first grab the off-switch so
            // nothing leaks out during the outage, and only then try to save the connection.
            if (controller.userWantsConnection) {
                controller.engageKillSwitch()
                controller.onConnectionFailed(value)
            }
        }
        else -> controller.stopGuard()
    }
} }
