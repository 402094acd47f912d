/*
 * Hides the given CabinetSub by delegating directly to controller.cabinet.hide.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub

internal suspend fun subCardHide(controller: GhostlyController, sub: CabinetSub) {
    controller.cabinet.hide(sub)
}
