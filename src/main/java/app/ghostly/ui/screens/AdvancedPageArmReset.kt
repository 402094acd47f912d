/*
 * If the flag is set, waits 4 seconds and then clears it; otherwise it returns at once.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun MutableState<Boolean>.advancedPageArmReset() {
    if (value) {
        delay(4_000)
        value = false
    }
}
