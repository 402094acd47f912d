/*
 * Shows the disable and ban controls for one device, switching between two plain buttons and an
 * inline confirmation step. A confirm state holds a device id paired with an action, and busy
 * holds a key for any operation that is still running. The confirm button launches
 * ConfirmDeviceAction in the given scope, passing in the same confirm state.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.theme.GhostColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Action buttons of one device row in the devices sheet, which ask for confirmation
// before a device is disabled or banned.
@Composable
fun ColumnScope.deviceActions(
    d: Device, confirm: MutableState<Pair<String, String>?>, scope: CoroutineScope,
    controller: GhostlyController, sub: CabinetSub, busy: State<String?>, c: GhostColors,
) {
    // The row is in confirmation only while confirm's first value equals this device's id. With
    // null or any other id, the plain buttons are shown.
    val isConfirming = confirm.value?.first == d.id
    if (isConfirming) {
        // The non-null assertion holds because isConfirming is true only when confirm.value is
        // non-null. Any action other than "ban" gets the disable texts below.
        val action = confirm.value!!.second
        Spacer(Modifier.height(10.dp))
        Text(
            if (action == "ban") tr("Запретить? Устройство потеряет доступ и не вернётся, пока вы его не разрешите")
            else tr("Отключить? Устройство потеряет доступ, но сможет вернуться, если освободится место"),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Setting the state to null sends the row back to the plain buttons on the next
            // recomposition.
            SoftButton(tr("Отмена"), { confirm.value = null }, Modifier.weight(1f))
            // The label turns into an ellipsis while busy equals "device:" plus this id. Because
            // enabled needs busy to be null, any running operation, on this device or another,
            // blocks a second tap.
            AccentButton(
                if (busy.value == "device:${d.id}") "…"
                else if (action == "ban") tr("Запретить") else tr("Отключить"),
                { scope.launch { app.ghostly.core.locks.ConfirmDeviceAction(controller, sub, d, action, confirm) } },
                Modifier.weight(1f),
                enabled = busy.value == null
            )
        }
    } else {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SoftButton(tr("Отключить"), { askDisable(d, confirm) }, Modifier.weight(1f), icon = Icons.Rounded.LinkOff)
            SoftButton(tr("Запретить"), { askBan(d, confirm) }, Modifier.weight(1f), icon = Icons.Rounded.Block, iconColor = c.bad)
        }
    }
}
