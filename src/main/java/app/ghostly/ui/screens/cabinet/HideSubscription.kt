/*
 * Hides the given CabinetSub through controller.cabinet.hide; a failure becomes a toast.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub

internal suspend fun hideSubscription(controller: GhostlyController, sub: CabinetSub) {
    controller.toastFailure(controller.cabinet.hide(sub))
}
