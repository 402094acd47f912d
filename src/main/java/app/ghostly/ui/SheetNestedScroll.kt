/*
 * Lets a sheet and its inner list share drag gestures: only user-input scrolls move the sheet
 * offset, and any running settle job is cancelled once the finger takes over. The moved flag tells
 * onPreFling whether this gesture dragged the sheet. Offsets grow downward, with 0 fully expanded
 * and hidden fully collapsed.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SheetNestedScroll(
    private val off: MutableFloatState,
    private val settling: MutableState<Job?>,
    private val hidden: Float,
    private val half: Float,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
) : NestedScrollConnection {
    // The sheet follows the finger: upward drags are taken by the sheet in onPreScroll until
    // it is fully expanded, downward leftovers from the list pull it down in onPostScroll,
    // and the fling settles it.
    var moved = false
    
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        val dy = available.y // < 0 when dragging up, heading for expansion
        if (source != NestedScrollSource.UserInput) {
            return Offset.Zero
        }
        if (dy >= 0f || (sheetOffset(off) <= 0f)) return Offset.Zero // only upward drags on a sheet that isn't fully expanded
        (settlingJob(settling))?.cancel()
        // Clamped at 0 so the sheet stops at full height; e.g. offset 30 with dy -50 gives next 0
        // and used -30, leaving -20 for the list.
        val next = (sheetOffset(off) + dy).coerceAtLeast(0f)
        val used = next - sheetOffset(off)
        setSheetOffset(off, next)
        moved = true
        return Offset(0f, used)
    }
    
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        val dy = available.y // > 0 the list was at its top, pulling the sheet down
        if (source != NestedScrollSource.UserInput || dy <= 0f) {
            return Offset.Zero
        }
        (settlingJob(settling))?.cancel()
        // Capped at hidden, yet all of dy is reported as consumed even when the cap limits the
        // move.
        setSheetOffset(off, (sheetOffset(off) + dy).coerceAtMost(hidden))
        moved = true
        return Offset(0f, dy)
    }
    
    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!moved) {
            return Velocity.Zero
        }
        moved = false
        // Read before settle is called, so the check reflects where the drag ended.
        val wasUp = (sheetOffset(off) <= 0.5f) // at full height
        settle(half, hidden, onClose, off, scope, settling, available.y)
        // An upward fling at full height is left to the list; otherwise the sheet consumes it
        return if (wasUp && available.y < 0f) Velocity.Zero else available
    }
    
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = super.onPostFling(consumed, available)
}
