/*
 * Models the tunnel lifecycle published by VpnBackend.state.
 */
package app.ghostly.core.vpn

import kotlin.random.Random

sealed interface VpnState {
    data object Idle : VpnState
    data object Connecting : VpnState
    data class Connected(val since: Long, val serverId: String) : VpnState
    data object Disconnecting : VpnState
    /**
     * A random nonce makes repeated identical failures unequal, so a StateFlow emits each one.
     */
    data class Failed(
        val message: String,
        val retryable: Boolean = true,
        val nonce: Long = Random.nextLong(),
    ) : VpnState
}
