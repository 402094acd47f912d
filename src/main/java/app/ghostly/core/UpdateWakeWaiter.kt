/*
 * Suspends until controller.updateWake.receive returns, ignoring the received value.
 */
package app.ghostly.core

internal class UpdateWakeWaiter(private val controller: GhostlyController) {
    suspend fun run() {
        controller.updateWake.receive()
    }
}
