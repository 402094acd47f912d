/*
 * Triggers the cabinet trial call, suspending until it completes; a failure becomes a toast.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

internal suspend fun subsBlockTrial(controller: GhostlyController) {
    controller.toastFailure(controller.cabinet.trial())
}
