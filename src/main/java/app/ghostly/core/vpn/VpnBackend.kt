/*
 * Defines the contract a VPN core implements: tunnel state and traffic published as StateFlows,
 * plus suspend operations for connecting, switching and probing latency. A caller checks
 * needsPermission, calls requestPermission when it is true, then calls connect; a false from
 * switchInPlace sends it back to a full connect. Most members have defaults, so an implementation
 * must supply only state, traffic, connect, disconnect, ping and coreVersion.
 */
package app.ghostly.core.vpn

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Server
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Contract for a VPN backend: exposes tunnel state and traffic, and drives
 * connecting, disconnecting and latency probes.
 */
interface VpnBackend {
    val state: StateFlow<VpnState>
    val traffic: StateFlow<Traffic>

    /**
     * Whether a user permission is needed before connecting. The caller should invoke
     * [requestPermission] when this is true. Default false.
     */
    fun needsPermission(): Boolean = false

    /**
     * Request the permission needed to connect. Returns true when connecting may proceed.
     * Default true.
     */
    suspend fun requestPermission(): Boolean = true

    /** Bring the tunnel up for [server] using [settings]. */
    suspend fun connect(server: Server, settings: AppSettings)

    suspend fun disconnect()

    /** Measure the latency in ms of [server] using [url]. */
    suspend fun ping(server: Server, url: String): Long

    /**
     * Latency-check many servers with at most 8 probes at a time and report each result
     * as it completes; failures report -1. Default fans [ping] out.
     */
    suspend fun pingMany(
        servers: List<Server>,
        url: String,
        onResult: (id: String, ms: Long) -> Unit,
    ) {
        // coroutineScope makes pingMany return only after every launched probe has finished.
        coroutineScope {
            // The gate is created on each call, so the limit of 8 applies within one pingMany
            // call, not across concurrent calls.
            val gate = Semaphore(8)
            servers.forEach { s ->
                launch {
                    gate.withPermit {
                        // Any exception thrown by ping becomes -1 here, so one failing server
                        // doesn't stop the others from being probed; a cancellation stops them all.
                        val ms = runCatching { ping(s, url) }.getOrElse { if (it is CancellationException) throw it else -1L }
                        // Results arrive in completion order, not list order. On a multithreaded
                        // dispatcher, up to 8 of these calls may run at once.
                        onResult(s.id, ms)
                    }
                }
            }
        }
    }

    /**
     * Latency probe on the running core, or null if this backend can't probe it.
     * Default null.
     */
    suspend fun pingRunning(server: Server, url: String): Long? = null

    /** Probe [url], returning round-trip ms or -1. Default -1. */
    suspend fun healthCheck(url: String): Long = -1L

    /** Whether direct probes bypass the tunnel. Default true. */
    val directProbesBypassTunnel: Boolean
        get() = true

    /** Port of the app's local inbound, or null if there is none. Default null. */
    val appPort: Int?
        get() = null

    /** Version string of the core. */
    fun coreVersion(): String

    /**
     * Swap to [server] without rebuilding the tunnel. Returns true on success; false means
     * the caller must do a full [connect]. Default false.
     */
    suspend fun switchInPlace(server: Server): Boolean = false

    /** Logs captured from the core, or null when there are none. Default null. */
    suspend fun coreLogs(): String? = null
}
