/*
 * Collects the controller's openCabinet flow with a CabinetOpenCollector that shares the same
 * three state holders, so each request sets the forced page or the overlay.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController

internal class CabinetOpenWatcher(
    private val controller: GhostlyController,
    private val cabinetForced: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val cabinetOverlay: MutableState<Boolean>,
) {
    // Open the cabinet page whenever the controller requests it
    suspend fun run() {
        // Suspends until the flow ends or the coroutine is cancelled.
        controller.openCabinet.collect(CabinetOpenCollector(controller, cabinetForced, tab, cabinetOverlay))
    }
}
