/*
 * Suspends until the controller's disconnect call returns, and does nothing else.
 */
package app.ghostly.desktop

import app.ghostly.core.GhostlyController

private suspend fun disconnectController(controller: GhostlyController) {
    controller.disconnect()
}
