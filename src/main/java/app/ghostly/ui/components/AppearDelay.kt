/*
 * Waits an index-scaled delay, then marks the item shown.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Staggers the reveal by index, capped at 14 steps.
internal suspend fun appearDelay(index: Int, step: Long, shown: MutableState<Boolean>) {
    // Index 20, step 30: waits 420 ms.
    delay(index.coerceAtMost(14) * step)
    shown.value = true
}
