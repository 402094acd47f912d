/*
 * Settings transform that adds the app's package to splitApps if it is absent, or removes it if it
 * is present.
 */
package app.ghostly.ui.screens

import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.AppEntry

internal class AppsPageToggleSplitApp(
    private val app: AppEntry,
) : (AppSettings) -> AppSettings {
    /**
     * Applying it twice restores the original set.
     */
    override fun invoke(st: AppSettings): AppSettings = st.copy(
        splitApps = if (app.packageName in st.splitApps) st.splitApps - app.packageName else st.splitApps + app.packageName,
    )
}
