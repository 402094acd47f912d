/*
 * Starts one coroutine per target in the caller's scope, and each coroutine publishes exactly one
 * result. The gate semaphore wraps only the network probe, so skipped servers publish null at once
 * without waiting for a permit.
 */
package app.ghostly.core

import app.ghostly.core.model.PingMethod
import app.ghostly.core.model.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Direct probe loop body: launches one ping per target, at most as many at once as [gate] allows.
 * ICMP pings the host; any other method connects over TCP, skipping servers without a port or on a UDP protocol.
 *
 * @param publish receives the server id and the measured delay, or null when it could not be measured.
 */
internal class DirectPinger(
    private val targets: List<Server>,
    private val method: PingMethod,
    private val gate: Semaphore,
    private val udp: Set<String>,
    private val publish: (String, Long?) -> Unit,
    private val controller: GhostlyController,
) {
    /**
     * Returns as soon as every child is launched; the probes finish later as children of the
     * receiver scope.
     */
    suspend fun CoroutineScope.run() {
        targets.forEach { s ->
            launch {
                val host = s.host
                // A missing host or one ending in .invalid is never probed, but it still publishes
                // null so that every target reports.
                if (host == null || host.endsWith(".invalid")) {
                    publish(s.id, null)
                    return@launch
                }
                if (method == PingMethod.ICMP) {
                    gate.withPermit { controller.platform.icmpPing(host, 2500) }
                        .let { publish(s.id, it) }
                } else {
                    // TCP needs a positive port and a protocol outside udp. For example, port 0,
                    // or a protocol listed in udp, publishes null.
                    val canTcp = s.port > 0 && s.protocol !in udp
                    if (!canTcp) {
                        publish(s.id, null)
                        return@launch
                    }
                    gate.withPermit { controller.platform.tcpPing(host, s.port, 2500) }
                        .let { publish(s.id, it) }
                }
            }
        }
    }
}
