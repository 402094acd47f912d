/*
 * Ranks entries by whether their package is in splitApps, reading the settings state again on each
 * comparison.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.State
import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.AppEntry

// Descending order: apps already in the split list come first.
internal class AppsPageSortByState(
    private val settingsState: State<AppSettings>,
) : Comparator<AppEntry> {
    /**
     * If a is in the list and b is not, compareValues(false, true) gives -1, so a comes first.
     */
    override fun compare(a: AppEntry, b: AppEntry): Int = compareValues(
        b.packageName in settingsState.value.splitApps,
        a.packageName in settingsState.value.splitApps,
    )
}
