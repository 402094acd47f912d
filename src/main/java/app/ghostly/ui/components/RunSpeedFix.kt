/*
 * Runs the TCP fix and stores 2 or 3 in the given state.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.MutableState
import app.ghostly.core.vpn.TcpTuning

/**
 * Runs the speed fix and records the outcome in [state]: 2 when the fix
 * reports success, 3 when it reports failure or throws.
 */
internal suspend fun runSpeedFix(tuning: TcpTuning, state: MutableState<Int>) {
    // Any thrown exception is treated as a failed fix.
    val ok = runCatching { tuning.fix() }.getOrDefault(false)
    state.value = if (ok) 2 else 3
}
