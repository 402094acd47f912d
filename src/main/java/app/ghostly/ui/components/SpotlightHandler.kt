/*
 * Wraps the pointer-tracking loop in a handler that a pointerInput modifier can run.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Both states are updated in place by trackSpotlight.
 */
private fun spotlightHandler(
    inside: MutableState<Boolean>,
    pos: MutableState<Offset>,
): PointerInputEventHandler =
    PointerInputEventHandler { awaitPointerEventScope { trackSpotlight(inside, pos) } }
