/*
 * No-argument callback that asks the controller to apply the split-app toggle for one captured
 * app.
 */
package app.ghostly.ui.screens

import app.ghostly.core.GhostlyController
import app.ghostly.core.vpn.AppEntry

private class AppsPageToggleSplitAppCallback(
    private val controller: GhostlyController,
    private val app: AppEntry,
) : () -> Unit {
    override fun invoke() {
        controller.updateSettings(AppsPageToggleSplitApp(app))
    }
}
