/*
 * Renders the cabinet sheet for buying a new subscription or renewing an existing one, and
 * switches between a plan picker and extending by days from the balance.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Segmented

@Composable
private fun RenewSheet(
    controller: GhostlyController,
    subId: String?,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit
) {
    // Renders nothing until the cabinet state is available.
    val st = cabState(controller) ?: return
    // A null subId, or an id not found among the subs, is treated as a new subscription, which
    // also picks the header texts.
    val sub = subId?.let { id -> st.subs.firstOrNull { it.id == id } }
    // Day extension needs an existing sub, an authorized cabinet and a positive day price, and
    // subs flagged bot also need bridge; a day price of 0 hides the toggle.
    val canDays = sub != null && st.auth && st.prices.day > 0 && (!sub.bot || st.bridge)
    // 0 = plan picker, 1 = extend by days from the balance
    var mode by remember { mutableIntStateOf(0) }

    SheetHead(
        if (sub == null) tr("Новая подписка") else tr("Продлить подписку"),
        if (sub == null) tr("Ссылка придёт сразу после оплаты и сама добавится в приложение") else tr("Дни прибавятся к текущему сроку, ссылка останется той же"),
        onClose,
    )
    if (canDays) {
        Segmented(
            listOf(0 to tr("Тариф"), 1 to tr("По дням с баланса")),
            mode, { mode = it }
        )
        Spacer(Modifier.height(16.dp))
    }
    // ExtendDays always gets a non-null sub, and every other case goes to PlanPicker.
    if (mode == 1 && sub != null) {
        ExtendDays(controller, st, sub, onOpen, onClose)
    } else {
        PlanPicker(controller, st, sub, onOpen, onClose)
    }
}
