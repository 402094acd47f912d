/*
 * Maps the tunnel's VpnState to one of four mascot moods, folding both Connecting and
 * Disconnecting into CONNECTING, and defines TAU as 2π in Float.
 */
package app.ghostly.ui.components

import app.ghostly.core.vpn.VpnState

const val TAU = (2 * Math.PI).toFloat()

/** The mascot's mood, following the tunnel. */
enum class OrbState {
    IDLE, CONNECTING, CONNECTED, ERROR;

    companion object {
        fun of(state: VpnState): OrbState = when (state) {
            VpnState.Idle -> IDLE
            VpnState.Connecting, VpnState.Disconnecting -> CONNECTING
            is VpnState.Connected -> CONNECTED
            is VpnState.Failed -> ERROR
        }
    }
}
