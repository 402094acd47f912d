/*
 * Copies the hovered and pressed flags into the shared rig only when the first argument is true;
 * otherwise the rig stays untouched.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Mirrors the hover and press state of the own ghost into the shared rig.
internal val nightGhostSync: suspend CoroutineScope.(Boolean, NightState, State<Boolean>, State<Boolean>) -> Unit = { mine, night, hovered, pressed ->
    if (mine) {
        night.rig.hover = hovered.value
        night.rig.pressed = pressed.value
    }
}
