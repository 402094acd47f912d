/*
 * Buys the picked plan for a subscription with the entered promo code and the payment mode fixed
 * at construction, then publishes the outcome to Compose state.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.Plan

internal class PlanPickerCheckout(
    private val controller: GhostlyController,
    private val sub: CabinetSub?,
    private val payByBalance: Boolean,
    private val onClose: () -> Unit,
    private val picked: MutableState<Plan>,
    private val promo: MutableState<String>,
    private val outcome: MutableState<Outcome?>
) {
    suspend fun checkout() {
        val cabinet = controller.cabinet
        val plan = picked.value
        val s = promo.value
        val o1 = cabinet.checkout(plan, sub, s, payByBalance)
        outcome.value = o1
        // The outcome is stored before closing, so a failure stays visible on the open picker
        // while success dismisses it.
        if (o1.ok) onClose()
    }
}
