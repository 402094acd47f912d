/*
 * Feeds controller events into a ToastCollector; run suspends while the flow is collected, so
 * cancelling its coroutine stops the toasts.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController

// Show each controller event as a toast
internal class ToastEvents(
    private val controller: GhostlyController,
    private val toast: MutableState<String?>,
) {
    suspend fun run() {
        controller.events.collect(ToastCollector(toast))
    }
}
