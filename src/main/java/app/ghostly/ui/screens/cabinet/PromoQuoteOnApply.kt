/*
 * Prices the picked plan with the entered promo code for one subscription and stores the total and
 * error text in Compose state that the screen reads.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Plan

internal class PromoQuoteOnApply(
    private val controller: GhostlyController,
    private val sub: CabinetSub?,
    private val base: Int,
    private val picked: MutableState<Plan>,
    private val promo: MutableState<String>,
    private val quote: MutableState<Pair<Int, String?>?>
) {
    suspend fun quote() {
        val cabinet = controller.cabinet
        // Plan and promo are read once per call, so edits made after this point need a fresh call
        // to be priced.
        val plan = picked.value
        val s = promo.value
        val (q, e) = cabinet.quote(plan, s, sub)
        // Without a quote the base price is shown next to the error
        quote.value = (q?.total ?: base) to e
    }
}
