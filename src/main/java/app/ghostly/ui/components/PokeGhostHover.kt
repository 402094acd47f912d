/*
 * Runs as a pointer-input loop that never returns on its own, so only cancelling the surrounding
 * coroutine ends it.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

// Feeds pointer position into the hover state; null once the pointer exits.

internal suspend fun AwaitPointerEventScope.trackHover(
    hover: MutableState<Offset?>,
) {
    while (true) {
        val e = awaitPointerEvent()
        // Enter and Move both store the position of the first pointer change; events without
        // changes are skipped.
        hover.value = if (e.type == PointerEventType.Exit) null else (e.changes.firstOrNull() ?: continue).position
    }
}
