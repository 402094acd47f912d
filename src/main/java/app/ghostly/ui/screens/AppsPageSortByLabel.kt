/*
 * Orders app entries by label, ignoring case, so "beta" and "Beta" compare equal.
 */
package app.ghostly.ui.screens

import app.ghostly.core.vpn.AppEntry

internal class AppsPageSortByLabel : Comparator<AppEntry> {
    override fun compare(a: AppEntry, b: AppEntry): Int = compareValues(
        a.label.lowercase(),
        b.label.lowercase(),
    )
}
