/*
 * Triggers the cabinet trial call, suspending until it completes.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

internal suspend fun subsBlockTrial(controller: GhostlyController) {
    controller.cabinet.trial()
}
