/*
 * Extends a subscription by the chosen number of days through the cabinet controller, then closes
 * the sheet only on success.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome

internal suspend fun extendDaysAction(
    controller: GhostlyController,
    sub: CabinetSub,
    onClose: () -> Unit,
    days: MutableIntState,
    outcome: MutableState<Outcome?>,
) {
    val res = controller.cabinet.extend(sub, days.intValue)
    // Written even on failure, when onClose is skipped.
    outcome.value = res
    if (res.ok) {
        onClose()
    }
}
