/*
 * Clears the exit-armed flag two seconds after it is found set; does nothing when the flag is
 * already false.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class ExitArmReset(
    private val exitArmed: MutableState<Boolean>,
) {
    // Disarm the exit again after two seconds
    suspend fun run() {
        if (isExitArmed(exitArmed)) {
            delay(2000)
            setExitArmed(exitArmed, false)
        }
    }
}
