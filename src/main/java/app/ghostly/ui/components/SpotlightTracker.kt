/*
 * Tracks pointer events forever, storing the first pointer's position and whether the pointer is
 * over the element.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackSpotlight(
    inside: MutableState<Boolean>,
    pos: MutableState<Offset>,
) {
    // Never returns normally; cancellation of the pointer-input coroutine ends it.
    while (true) {
        val e = awaitPointerEvent()
        when (e.type) {
            PointerEventType.Enter, PointerEventType.Move -> {
                // Pressed pointers are only tracked once the spotlight is already inside.
                if (e.changes.any { it.pressed } && !inside.value) continue
                pos.value = e.changes.first().position
                // Always true here, since this branch only handles Enter and Move.
                inside.value = e.type == PointerEventType.Move || e.type == PointerEventType.Enter
            }
            // Exit clears the flag but keeps the last position.
            PointerEventType.Exit -> inside.value = false
            else -> Unit
        }
    }
}
