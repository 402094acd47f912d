/*
 * Sends the fixed "unban" device action through the cabinet controller, discards its result and
 * changes no UI state.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device

private suspend fun unbanDevice(
    controller: GhostlyController,
    sub: CabinetSub,
    device: Device,
) {
    controller.cabinet.device(sub, device, "unban")
}
