/*
 * Shows a sheet for topping up the balance. The amount field and the preset choices share one text
 * state. A digit-only amount is parsed from that text and checked against the cabinet's top-up
 * bounds. Both ways of editing pass the outcome state to their helpers. The button launches
 * submitTopup in a coroutine tied to this composition, and the latest outcome is shown at the
 * bottom.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.ChoiceRow
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.rub
import kotlinx.coroutines.launch

@Composable
private fun TopupSheet(controller: GhostlyController, onClose: () -> Unit) {
    // If cabState yields null, the sheet emits nothing at all, not even its header.
    val state = cabState(controller) ?: return
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // The amount is held as text, so empty or partial input survives recomposition.
    val amountText = remember { mutableStateOf("300") }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    // Only digits count, at most six of them; anything unparsable is treated as zero.
    val amount = amountText.value.filter { it.isDigit() }.take(6).toIntOrNull() ?: 0
    // The bounds are inclusive. Empty text gives 0, which disables the button, but the field shows
    // no error because that check also requires non-empty text.
    val inRange = amount in state.topup.min..state.topup.max

    SheetHead(
        tr("Пополнить баланс"),
        tr("С баланса можно продлевать подписку, докупать трафик и устройства"),
        onClose,
    )
    // The field error appears only for non-empty text outside the bounds.
    Field(
        amountText.value,
        { onTextChanged(amountText, outcome, it) },
        tr("Сумма, ₽"),
        keyboard = KeyboardType.Number,
        error = if (amountText.value.isNotEmpty() && !inRange) {
            tr("От {0} до {1}", rub(state.topup.min), rub(state.topup.max))
        } else {
            null
        },
        imeAction = ImeAction.Done,
    )
    Spacer(Modifier.height(10.dp))
    ChoiceRow(
        listOf(100 to "100 ₽", 300 to "300 ₽", 500 to "500 ₽", 1000 to "1000 ₽"),
        amount,
    ) { onAmountPicked(amountText, outcome, it) }
    Spacer(Modifier.height(16.dp))
    // The label changes only while busy equals "topup". Any other non-null busy value still
    // disables the button.
    AccentButton(
        if (busy == "topup")
            tr("Создаю платёж…") else tr("Пополнить на {0}", rub(amount)),
        { scope.launch { submitTopup(controller, amount, onClose, outcome) } },
        Modifier.fillMaxWidth(),
        Icons.Rounded.CreditCard,
        enabled = inRange && busy == null,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Карта или СБП, страница оплаты откроется в браузере"),
        style = MaterialTheme.typography.bodySmall,
    )
    OutcomeNote(outcome.value, null)
}
