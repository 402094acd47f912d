/*
 * Redeems a transfer code through the cabinet controller, stores the Outcome in state, and closes
 * the sheet only when it succeeds.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome

internal suspend fun claimTransfer(
    controller: GhostlyController,
    onClose: () -> Unit,
    code: MutableState<String>,
    outcome: MutableState<Outcome?>,
) {
    val res = controller.cabinet.claimTransfer(code.value)
    outcome.value = res
    if (res.ok) {
        onClose()
    }
}
