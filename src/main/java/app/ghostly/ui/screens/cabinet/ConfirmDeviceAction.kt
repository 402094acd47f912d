/*
 * Performs a confirmed device action through the cabinet controller; a failure becomes a toast.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device

import kotlin.Pair

internal suspend fun confirmDeviceAction(
    controller: GhostlyController,
    sub: CabinetSub,
    device: Device,
    act: String,
    confirm: MutableState<Pair<String, String>?>,
) {
    controller.toastFailure(controller.cabinet.device(sub, device, act))
    // Reached only after the call returns, so an exception leaves the pair set.
    confirm.value = null
}
