/*
 * Renders the cabinet's history sheet from the controller's cabinet state: a header with a close
 * action, then either the history rows or an empty-state note, and then an orders section that
 * appears only when there are orders, each shown with its title, relative time, amount and a
 * status chip.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost

// Shows the operation history and the orders list.
@Composable
private fun HistorySheet(controller: GhostlyController, onClose: () -> Unit) {
    // When cabState yields null the function returns before drawing anything, so even the header
    // and close action are absent.
    val state = cabState(controller) ?: return
    SheetHead(tr("Операции"), tr("Пополнения, списания и бонусы"), onClose)
    // An empty history swaps the rows for a note, while the orders section below is still checked
    // on its own.
    if (state.history.isEmpty()) {
        Note(tr("Операций пока не было"))
    } else {
        for (item in state.history) {
            HistoryRow(item)
        }
    }
    // The spacer, the heading and all rows are skipped together when there are no orders, so no
    // empty heading is left behind.
    if (state.orders.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Text(tr("Заказы"), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        for (order in state.orders) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column the width left over, which keeps the amount and
                // the chip at the right edge while a long title is cut to one ellipsized line.
                Column(Modifier.weight(1f)) {
                    Text(
                        order.title ?: order.kind,
                        style = MaterialTheme.typography.bodyMedium.copy(color = Ghost.colors.ink),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(order.created.agoText(), style = MaterialTheme.typography.bodySmall)
                }
                Text(order.amount.rub(), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.width(10.dp))
                // "paid" and "provisioning" share one label, and every unlisted status, unknown
                // ones included, falls to the awaiting-payment label. Only "issued" gets OK and
                // only "cancelled" gets NEUTRAL, so all others show WARN.
                Chip(
                    when (order.status) {
                        "issued" -> tr("готово")
                        "paid", "provisioning" -> tr("выдаётся")
                        "cancelled" -> tr("отменён")
                        else -> tr("ждёт оплаты")
                    },
                    when (order.status) {
                        "issued" -> Tone.OK
                        "cancelled" -> Tone.NEUTRAL
                        else -> Tone.WARN
                    }
                )
            }
        }
    }
}
