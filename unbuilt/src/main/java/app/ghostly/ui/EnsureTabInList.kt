/*
 * Resets the selected tab to Home whenever it is missing from the list of available tabs.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState

private class EnsureTabInList(
    private val tabs: List<Tab>,
    private val tab: MutableState<Tab>,
) {
    fun run() {
        // Fall back to Home if the open tab is no longer available.
        if (currentTab(tab) !in tabs) {
            setTab(tab, Tab.HOME)
        }
    }
}
