/*
 * Reacts to the open flag by animating the sheet offset between hidden and half through animateTo,
 * which receives the settling job holder.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SheetOpenSettle(
    private val open: Boolean,
    private val hidden: Float,
    private val half: Float,
    private val shown: MutableState<Boolean>,
    private val off: MutableFloatState,
    private val scope: CoroutineScope,
    private val settling: MutableState<Job?>,
) {
    // Programmatic open/close: animate up from hidden to half, or down to hidden and then
    // mark the sheet as no longer shown.
    suspend fun run() {
        if (open) {
            setSheetShown(shown, true)
            // Jumping to hidden before animating makes every open start from the hidden position,
            // wherever the offset was.
            setSheetOffset(off, hidden)
            animateTo(scope, settling, off, half)
        } else if (isSheetShown(shown)) {
            // Closing runs only while the sheet is shown; shown is cleared in the lambda handed to
            // animateTo, not immediately.
            animateTo(scope, settling, off, hidden) { setSheetShown(shown, false) }
        }
    }
}
