/*
 * Settings transform that removes the app from both customAppPaths and splitApps.
 */
package app.ghostly.ui.screens

import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.AppEntry

internal class AppsPageRemoveCustomPath(
    private val app: AppEntry,
) : (AppSettings) -> AppSettings {
    /**
     * If an entry is absent, that collection is left as it was.
     */
    override fun invoke(st: AppSettings): AppSettings = st.copy(
        customAppPaths = st.customAppPaths - app.packageName,
        splitApps = st.splitApps - app.packageName,
    )
}
