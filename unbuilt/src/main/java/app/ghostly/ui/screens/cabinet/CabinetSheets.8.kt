/*
 * Renders a sheet for buying extra devices on one subscription, reading cabinet state and the
 * cabinet busy flag from the controller. The buy runs in a coroutine. On success it reloads home
 * data and closes the sheet. On failure it stores an Outcome that OutcomeNote shows, with a route
 * to the top-up sheet through onOpen.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Stepper
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.rub
import kotlinx.coroutines.launch

// Shows the extra-devices sheet: a stepper up to the plan's remaining room, priced per device.
// With no room left it only shows a warning.
@Composable
private fun MoreDevicesSheet(controller: GhostlyController, subId: String, onOpen: (CabSheet) -> Unit, onClose: () -> Unit) {
    val st = cabState(controller) ?: return
    // Draws nothing when the cabinet state or the subscription with this id is missing.
    val sub = st.subs.firstOrNull { it.id == subId } ?: return
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // Clamped so an over-limit plan gives 0, not a negative count: devicesMax 5 and devices 3 give
    // room 2, while devices 6 gives 0.
    val room = (st.prices.devicesMax - sub.devices).coerceAtLeast(0)
    SheetHead(tr("Ещё устройства"),
        tr("Сейчас можно подключить {0}. Докупка разовая, на весь срок подписки", sub.devices), onClose)
    if (room <= 0) {
        Note(tr("Уже максимум: {0} устройств", st.prices.devicesMax), Tone.WARN)
        return
    }
    var n by remember { mutableIntStateOf(1) }
    var outcome by remember { mutableStateOf<Outcome?>(null) }
    // Changing the count clears any earlier failure, so a stale error never sits beside a new
    // price.
    Stepper(value = n, min = 1, max = room, onChange = { n = it; outcome = null },
        labelFor = { tr("{0} {1}", it, Format.plural(it, "устройство", "устройства", "устройств")) })
    // For example, 3 devices at a device price of 150 cost 450.
    val cost = n * st.prices.device
    BalanceLine(st, cost)
    Spacer(Modifier.height(16.dp))
    AccentButton(if (busy == "devices") tr("Покупаю…") else tr("Добавить за {0}", rub(cost)),
        onClick = {
            scope.launch {
                // The count is captured at click time, so the failure message reports the quantity
                // that was actually requested.
                val dealN = n
                if (controller.cabinet.buyMoreDevices(sub, dealN)) {
                    controller.home.load(); onClose()
                } else {
                    // Failed buy: keep the stepper open and show why.
                    outcome = controller.cabinet.devicesError?.let { Outcome.Failure(it, dealN) }
                        ?: Outcome.Failure("Не удалось добавить устройства", dealN)
                }
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = busy == null)
    OutcomeNote(outcome, onTopup = { onOpen(CabSheet.Topup) })
}
