/*
 * Renders the bottom sheet for acting on a cabinet subscription, and only the extend-by-days
 * action draws anything. ExtendDays keeps the chosen day count and the last failure locally. It
 * shows the cost and the balance through BalanceLine, then calls the cabinet extend request in a
 * coroutine when confirmed. On success it refreshes the subscription list and then closes the
 * sheet. On failure it maps the error to an Outcome, which OutcomeNote shows below the button,
 * with a way to open the top-up sheet when funds ran out.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.ChoiceRow
import app.ghostly.ui.components.Stepper
import app.ghostly.ui.components.rub
import kotlinx.coroutines.launch

// Дней в месяце при пересчёте цены месяца в цену одного дня.
private const val DAYS_IN_MONTH = 30

/**
 * Нижний лист действия над подпиской. [sub] — подписка, над которой действуем, [mode] — какое
 * действие показать; после действия вызываем [onClose].
 *
 * Ошибку действия показываем прямо в листе. Если причина — не хватает внутреннего баланса,
 * ведём на «Пополнить».
 */
@Composable
internal fun CabinetActionSheet(
    controller: GhostlyController,
    state: CabinetUiState,
    st: CabinetState,
    sub: CabinetSub,
    mode: CabSheet,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    // Every mode except Extend draws nothing here, so the sheet stays empty for them.
    when (mode) {
        CabSheet.Extend -> ExtendDays(controller, st, sub, onOpen, onClose)
        else -> Unit
    }
}

@Composable
private fun ExtendDays(
    controller: GhostlyController,
    st: CabinetState,
    sub: CabinetSub,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // busy holds the name of the cabinet action in progress, or null when none is running; it
    // drives both the button label and whether the button is enabled.
    val busy by controller.cabinet.busy.collectAsState()
    // Starts at 7 days, which matches one of the preset chips.
    var days by remember { mutableIntStateOf(7) }
    var outcome by remember { mutableStateOf<Outcome?>(null) }
    // Recomputed on every recomposition: for example, 7 days at a day price of 10 gives 70.
    val cost = days * st.prices.day

    Text(tr("{0} за день, сколько угодно дней", st.prices.day.rub()), style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(12.dp))
    // The stepper (1 to 365) and the presets both reset outcome, so an old error disappears once
    // the choice changes.
    Stepper(days, 1, 365, { days = it; outcome = null }, labelFor = { "$it" })
    Spacer(Modifier.height(10.dp))
    ChoiceRow(
        listOf(3 to tr("3 дня"), 7 to tr("7 дней"), 14 to tr("14 дней"), 30 to tr("30 дней")),
        days, { days = it; outcome = null },
    )
    BalanceLine(st, cost)
    Spacer(Modifier.height(16.dp))
    AccentButton(
        text = if (busy == "extend") tr("Продлеваю…") else tr("Продлить за {0}", cost.rub()),
        enabled = busy == null,
        onClick = {
            scope.launch {
                val r = controller.cabinet.extendSubscription(sub.panelUserId, days, "DAY")
                // The refresh finishes before onClose, so the list behind the sheet already shows
                // the new term when the sheet closes.
                if (r.isSuccess) {
                    controller.cabinet.refreshSubscriptions()
                    onClose()
                } else outcome = r.mapError { it.toActionError() }.exceptionOrNull()?.outcome
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // Tapping the top-up button switches the sheet to Topup through onOpen instead of closing it.
    OutcomeNote(outcome) { onOpen(CabSheet.Topup) }
}

/**
 * Сколько дней покрывается балансом: дни на счёте, а для нерунных подписок ещё и дни, на которые
 * хватит рублёвого остатка по цене [pricePerMonth] / [DAYS_IN_MONTH] за день.
 */
private fun availableDaysOf(dayBalance: Int, roubleBalance: Int, pricePerMonth: Int, subCurrency: String): Double {
    if (subCurrency == CabinetMonths.CURRENCY_RUNE) {
        // Рунная: остаток рублей не помогает — дни только с day-баланса.
        return dayBalance.toDouble()
    }
    // Остальные: к дням на счёте добавляем дни, на которые хватит рублей.
    val dayPrice = pricePerMonth.toDouble() / DAYS_IN_MONTH
    val like = roubleBalance / dayPrice
    return dayBalance + like
}

@Composable
private fun BalanceLine(st: CabinetState, cost: Int) {
    // The warning shows only when this difference is positive; a cost equal to or below the day
    // balance shows just the balance line.
    val shortage = cost - st.balanceDays
    Spacer(Modifier.height(10.dp))
    val line = buildString {
        append(tr("На счету: "))
        append(tr("{0} дн.", st.balanceDays))
        append(" · ")
        append(st.balanceRub.rub())
    }
    Text(line, style = MaterialTheme.typography.bodySmall, color = Ghost.ink3)
    if (shortage > 0) {
        Spacer(Modifier.height(4.dp))
        Text(
            tr("Не хватает {0} дн. — пополните внутренний баланс.", shortage),
            style = MaterialTheme.typography.bodySmall,
            color = Ghost.danger,
        )
    }
}

@Composable
private fun OutcomeNote(outcome: Outcome?, onTopup: () -> Unit) {
    // An Err without a message renders nothing, and null means no attempt has failed since the
    // last change.
    when (outcome) {
        is Outcome.Err -> outcome.apiError.message?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, color = Ghost.danger)
        }
        Outcome.OutOfFunds -> {
            Spacer(Modifier.height(12.dp))
            GhostlyButton(tr("Пополнить внутренний баланс"), onTopup, Modifier.fillMaxWidth())
        }
        null -> Unit
    }
}
