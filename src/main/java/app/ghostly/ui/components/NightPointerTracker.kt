/*
 * Loops forever, reading pointer events in the Initial pass so it sees each event before child
 * handlers do. It writes the device kind and either a scene-space position or null into the shared
 * NightState for other layers to read.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

// Tracks the pointer for the night scene; raw pointer positions are shifted
// by the scene origin.
internal suspend fun AwaitPointerEventScope.trackNightPointer(night: NightState, origin: MutableState<Offset>) {
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val ch = ev.changes.firstOrNull() ?: continue // skip events without changes
        val mouse = ch.type == PointerType.Mouse // mouse vs touch/stylus
        night.mouse = mouse
        night.pointer = when {
            // Exit clears the pointer for every device, even a hovering mouse, before the contact
            // rule below is checked.
            ev.type == PointerEventType.Exit -> null // pointer left the area
            // Gate active presence by the action that matters for the input device:
            // touch/stylus need contact; a mouse hover is always a presence.
            !mouse && !ch.pressed -> null
            else -> ch.position + origin.value
        }
    }
}
