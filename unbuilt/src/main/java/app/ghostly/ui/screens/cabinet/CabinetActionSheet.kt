/*
 * Kept out of the build: Parts of another design cut from the extend-by-days slice:
 * CabinetActionSheet (CabinetUiState, CabSheet.Extend), availableDaysOf (CabinetMonths), its own
 * BalanceLine/OutcomeNote (balanceDays, balanceRub, Outcome.Err/OutOfFunds, GhostlyButton) and
 * ExtendDays' old button body (extendSubscription, refreshSubscriptions). ExtendDays itself is in
 * src/.../CabinetSheets.kt.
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

    // ExtendDays' button, other design:
            scope.launch {
                val r = controller.cabinet.extendSubscription(sub.panelUserId, days, "DAY")
                // The refresh finishes before onClose, so the list behind the sheet already shows
                // the new term when the sheet closes.
                if (r.isSuccess) {
                    controller.cabinet.refreshSubscriptions()
                    onClose()
                } else outcome = r.mapError { it.toActionError() }.exceptionOrNull()?.outcome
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
