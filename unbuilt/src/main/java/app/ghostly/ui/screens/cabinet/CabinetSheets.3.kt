/*
 * Shared pieces for cabinet sheets: reading the cabinet state from the controller, showing a
 * failed outcome with an optional top-up button, and a balance row that warns when a cost exceeds
 * the balance.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetUi
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost

/** Текущее состояние кабинета; null — если невход. */
@Composable
private fun cabState(c: GhostlyController): CabinetState? {
    // Collected as Compose state, so every emission of the cabinet UI flow recomposes callers.
    val u by c.cabinet.ui.collectAsState()
    // Ready yields its state, SignedOut its anon state, and any other variant yields null.
    return (u as? CabinetUi.Ready)?.state ?: (u as? CabinetUi.SignedOut)?.anon
}

/** Подпись результата (неуспех) с подсказкой к пополнению для «мало средств». */
@Composable
private fun OutcomeNote(out: Outcome?, onTopup: (() -> Unit)?) {
    // Nothing is drawn for a missing or successful outcome.
    out ?: return
    if (out.ok) return
    Spacer(Modifier.height(12.dp))
    Note(out.message ?: tr("Не получилось"), Tone.BAD)
    // The top-up button appears only for the "funds" failure code and only when a handler is
    // supplied.
    if (out.code == "funds" && onTopup != null) {
        Spacer(Modifier.height(10.dp))
        SoftButton(tr("Пополнить баланс"), onTopup, Modifier.fillMaxWidth(),
            Icons.Rounded.AccountBalanceWallet, Ghost.colors.accent)
    }
}

/** Строка баланса; показывает нехватку, если [cost] больше баланса. */
@Composable
private fun BalanceLine(st: CabinetState, cost: Int) {
    val c = Ghost.colors
    // For example, cost 300 and balance 250 give 50, which triggers the warning; a balance at or
    // above the cost gives zero or less and hides it.
    val short = cost - st.balance
    Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted balance text fills the row, pushing the shortfall to the right edge.
        Text(tr("На балансе {0}", rub(st.balance)),
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (short > 0.0001)
            Text(tr("не хватает {0}", rub(short)), style = MaterialTheme.typography.labelMedium,
                color = c.warn)
    }
}
