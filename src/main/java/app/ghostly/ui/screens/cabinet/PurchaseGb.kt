/*
 * Buys gigabytes from the chosen pool for a subscription through the cabinet controller, closing
 * the sheet only on success.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

internal suspend fun purchaseGb(
    controller: GhostlyController,
    sub: CabinetSub,
    onClose: () -> Unit,
    pool: MutableState<String>,
    gb: MutableIntState,
    outcome: MutableState<Outcome?>,
) {
    // Pool and amount are the state values at the moment of the call.
    val res = controller.cabinet.buyGb(sub, pool.value, gb.intValue)
    outcome.value = res
    if (res.ok) {
        onClose()
    }
}
