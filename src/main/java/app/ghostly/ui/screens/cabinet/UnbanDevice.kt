/*
 * Sends the fixed "unban" device action through the cabinet controller and changes no UI state; a
 * failure becomes a toast.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device

internal suspend fun unbanDevice(
    controller: GhostlyController,
    sub: CabinetSub,
    device: Device,
) {
    controller.toastFailure(controller.cabinet.device(sub, device, "unban"))
}
