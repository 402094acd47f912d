/*
 * Starts a connection when auto-connect is enabled, the controller is idle and a server is
 * selected; otherwise run does nothing.
 */
package app.ghostly.ui

import androidx.compose.runtime.State
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.VpnState

internal class AutoConnectCheck(
    private val controller: GhostlyController,
    private val settings: State<AppSettings>,
) {
    // Auto-connect toggle: once on, make sure we're connected.
    suspend fun run() {
        // All three must hold, so a non-Idle state or a missing selected server skips connecting.
        if (currentSettings(settings).autoConnect && controller.state.value == VpnState.Idle && controller.selectedServer() != null) {
            controller.connect()
        }
    }
}
