/*
 * Plays a sound callback each time a pointer enters the element, packaged as a reusable
 * pointer-input handler object.
 */
package app.ghostly.ui.components

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Fires the hover cue when the pointer crosses INTO the element. awaitPointerEvent
// keeps flowing even after a consumer takes the event, so clicks/gestures elsewhere
// never swallow it.
// Initial pass => sees Enter before the element's own handlers can consume it.
internal class HoverSoundHandler(private val sound: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // Only Enter calls the sound; all other event types are read and dropped, and
                // nothing is consumed, so later passes still see each event.
                if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Enter) sound()
            }
        }
    }
}
