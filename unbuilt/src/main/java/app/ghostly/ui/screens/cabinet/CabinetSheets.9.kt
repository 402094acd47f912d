/*
 * Renders the device-management sheet for one subscription, where active devices can be
 * disconnected and blocked devices can be allowed again. The subscription is looked up by id in
 * the state from cabState, and the cabinet's busy flow disables the action buttons while a request
 * runs. Disconnecting takes two taps, tracked by a single remembered device id, while allowing a
 * device takes one. Each action launches blockDevice or unblockDevice in a composition-scoped
 * coroutine. The sheet itself does not change the lists; it shows whatever the next state holds.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Device
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Note
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch

/**
 * Draws the title row with a close icon, then the subtitle and an 18dp gap. These are emitted as
 * sibling children rather than wrapped in a container, so they stack only when the caller places
 * them in a Column.
 */
@Composable
private fun SheetHead(title: String, subtitle: String, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // Because clickable comes before padding, the tap area includes the 6dp padding around the
        // icon.
        Icon(Icons.Outlined.Close, null, Modifier.clickable(onClick = onClose).padding(6.dp))
    }
    Text(subtitle, color = Ghost.colors.textVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(18.dp))
}

/** Одна строка устройства: иконка-кольцо, имя и действия под ними. */
@Composable
private fun DeviceRow(d: Device, mine: Boolean, actions: @Composable ColumnScope.() -> Unit) {
    // The actions lambda is placed last in the inner Column, below the icon and name row, so
    // callers can swap the buttons per device state.
    LiquidCard(Modifier.fillMaxWidth()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(30.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, Ghost.colors.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(deviceIcon(d.model), null, tint = Ghost.colors.accent, modifier = Modifier.size(14.dp)) }
                Spacer(Modifier.width(12.dp))
                // The weight gives the name column all the width the ring icon leaves, so a long
                // name is cut with an ellipsis instead of pushing the layout.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(d.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (mine) {
                            Spacer(Modifier.width(6.dp))
                            GoldenPill(tr("это устройство"))
                        }
                    }
                    // The second line joins the model and the year of createdAt, formatted by
                    // cabFmt with the pattern yyyy.
                    Text("${d.model} · ${cabFmt(d.createdAt, "yyyy")}", color = Ghost.colors.textVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(10.dp))
            actions()
        }
    }
}

/** Лист устройств одной подписки: подключённые и запрещённые устройства. */
@Composable
private fun DevicesSheet(controller: GhostlyController, subId: String, onClose: () -> Unit) {
    // If there is no cabinet state, or subId is not in st.subs, the sheet returns early and draws
    // nothing.
    val st = cabState(controller) ?: return
    val sub = st.subs.firstOrNull { it.id == subId } ?: return
    val c = Ghost.colors
    val busy by controller.cabinet.busy.collectAsState()
    val scope = rememberCoroutineScope()
    // id устройства, отключение которого ждёт подтверждения
    var confirm by remember { mutableStateOf<String?>(null) }
    val me = controller.cabinet.deviceId
    SheetHead(
        tr("Устройства"),
        if (sub.devices > 0) {
            // Only active hw entries are counted. For example, three entries with two active and a
            // limit of 5 show 2 of 5. A devices value of zero or less shows the no-limit text.
            tr("Подключено {0} из {1}", sub.hw.count { it.active }, sub.devices)
        } else {
            tr("Без лимита устройств")
        },
        onClose,
    )
    // This note depends only on hw, so blocked devices may still be listed below it.
    if (sub.hw.isEmpty()) {
        Note(tr("Пока ни одно устройство не загружало подписку. Устройство появится здесь после первого обновления подписки в приложении"))
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        sub.hw.forEach { d ->
            DeviceRow(d, d.id == me) {
                // Because confirm holds a single id, at most one row shows the confirm pair.
                // Tapping another row's button moves the confirmation to that row.
                if (confirm == d.id) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { confirm = null }) { Text(tr("Отмена")) }
                        // Confirm is cleared before launching, so the row falls back to one button
                        // at once. Only the confirm button follows busy, while Cancel stays
                        // enabled.
                        TextButton(
                            onClick = {
                                confirm = null
                                scope.launch { controller.cabinet.blockDevice(sub.id, d.id) }
                            },
                            enabled = !busy,
                        ) { Text(tr("Отключить"), color = c.accent) }
                    }
                } else {
                    TextButton(onClick = { confirm = d.id }, enabled = !busy) {
                        Text(tr("Отключить"), color = c.accent)
                    }
                }
            }
        }
    }
    // The blocked section appears only when hwb is non-empty. Allowing a device needs no
    // confirmation.
    if (sub.hwb.isNotEmpty()) {
        Spacer(Modifier.height(18.dp))
        Text(tr("Запрещённые"), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            sub.hwb.forEach { d ->
                DeviceRow(d, d.id == me) {
                    TextButton(
                        onClick = { scope.launch { controller.cabinet.unblockDevice(sub.id, d.id) } },
                        enabled = !busy,
                    ) { Text(tr("Разрешить")) }
                }
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // This footnote is shown whatever the device lists contain, even when both are empty.
    Text(
        tr("После отключения у подписки меняется ключ: остальные устройства получат новый при следующем обновлении, обычно в течение часа"),
        style = MaterialTheme.typography.bodySmall,
    )
}
