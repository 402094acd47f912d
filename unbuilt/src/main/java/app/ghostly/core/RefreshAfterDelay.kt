/*
 * Waits three seconds, then calls the controller's refreshAll.
 */
package app.ghostly.core

import kotlinx.coroutines.delay

internal class RefreshAfterDelay(private val controller: GhostlyController) {
    suspend fun run() {
        delay(3_000)
        controller.refreshAll()
    }
}
