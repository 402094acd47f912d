/*
 * Buys n more devices for a subscription through the cabinet controller, keeps the Outcome in
 * state, and closes the sheet only on success.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

internal suspend fun buyMoreDevices(
    controller: GhostlyController,
    sub: CabinetSub,
    onClose: () -> Unit,
    n: MutableIntState,
    outcome: MutableState<Outcome?>,
) {
    val res = controller.cabinet.buyDevices(sub, n.intValue)
    outcome.value = res
    if (res.ok) {
        onClose()
    }
}
