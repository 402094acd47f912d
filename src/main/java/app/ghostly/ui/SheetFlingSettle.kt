/*
 * Forwards a release velocity to settle with the sheet's stored offsets, close callback, scope and
 * settling job holder, so callers supply only the velocity.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SheetFlingSettle(
    private val half: Float,
    private val hidden: Float,
    private val onClose: () -> Unit,
    private val off: MutableFloatState,
    private val scope: CoroutineScope,
    private val settling: MutableState<Job?>,
) {
    // Settle the sheet using the release velocity
    fun run(velocity: Float) {
        settle(half, hidden, onClose, off, scope, settling, velocity)
    }
}
