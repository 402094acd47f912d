/*
 * Copies the selected tab into the shown tab when they differ, playing the controller's whoosh
 * only on an actual change.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController

internal class ShownTabSync(
    private val controller: GhostlyController,
    private val tab: MutableState<Tab>,
    private val shownTab: MutableState<Tab>,
) {
    // Sync the shown panel to the selected tab, and whoosh on the switch.
    fun run() {
        // Comparing first means repeat runs with equal tabs neither write state nor whoosh again.
        if (currentTab(tab) != currentShownTab(shownTab)) {
            setShownTab(shownTab, currentTab(tab))
            controller.whoosh()
        }
    }
}
