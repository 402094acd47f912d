/*
 * Endlessly rotates the selected tab through Settings, Servers and Home, waiting every
 * milliseconds before each switch.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class TabCycler(
    private val every: Long,
    private val tab: MutableState<Tab>,
) {
    suspend fun run(): Nothing {
        val order = listOf(Tab.SETTINGS, Tab.SERVERS, Tab.HOME)
        var i = 0
        while (true) {
            delay(every)
            // i % 3 gives 0, 1, 2, 0, so the fourth switch returns to Settings.
            setTab(tab, order[i++ % order.size])
        }
    }
}
