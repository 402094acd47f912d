/*
 * Waits 900 ms, then returns the ghost's expression to NONE.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetExprAfterDelay(expr: MutableState<GhostExpr>) {
    delay(900)
    expr.value = GhostExpr.NONE
}
