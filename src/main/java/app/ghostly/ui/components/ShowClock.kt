/*
 * Keeps the show anchor in Compose snapshot state, so composables that read wallMs recompose
 * whenever it is set or reset to null.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Show wall-clock anchor. `wallMs` is the epoch time in milliseconds the
 * show is anchored at, or null when no anchor is set.
 */
object ShowClock {
    var wallMs by mutableStateOf<Long?>(null)
    // Plain flag (not snapshot state) used to request a reset.
    var clear = false
}
