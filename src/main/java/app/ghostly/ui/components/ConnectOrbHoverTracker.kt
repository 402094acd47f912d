/*
 * Watches pointer events over the orb without end, publishing a centred, scaled pointer offset and
 * whether the pointer lies inside the orb's inner circle; an exit event clears both.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.math.sqrt

internal suspend fun AwaitPointerEventScope.trackHover(
    hover: MutableState<Boolean>,
    pointer: MutableState<Offset?>,
) {
    // Runs until the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val e = awaitPointerEvent()
        val p = (e.changes.firstOrNull() ?: continue).position
        val half = size.width / 2f
        when (e.type) {
            PointerEventType.Exit -> {
                hover.value = false
                pointer.value = null
            }
            else -> {
                // Pointer relative to the centre, normalised by half the width and scaled to 80%.
                pointer.value = Offset(
                    ((p.x - half) / half) * 0.8f,
                    ((p.y - half) / half) * 0.8f,
                )
                val dx = p.x - half
                val dy = p.y - half
                val d = sqrt(dx * dx + dy * dy)
                // Hover means within 80% of half the width from the centre; with width 200 and the
                // pointer at (150,100), the offset is (0.4,0) and d=50 < 80, so hover is true.
                hover.value = d < half * 0.8f
            }
        }
    }
}
