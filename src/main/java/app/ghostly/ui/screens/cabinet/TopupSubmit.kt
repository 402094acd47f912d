/*
 * Tops up the balance by the amount given at construction and publishes the outcome to Compose
 * state; onClose runs only for an ok outcome, so failures stay on screen.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome

internal class TopupSubmit(
    private val controller: GhostlyController,
    private val amount: Int,
    private val onClose: () -> Unit,
    private val outcome: MutableState<Outcome?>
) {
    suspend fun submit() {
        val cabinet = controller.cabinet
        val o1 = cabinet.topup(amount)
        outcome.value = o1
        if (o1.ok) onClose()
    }
}
