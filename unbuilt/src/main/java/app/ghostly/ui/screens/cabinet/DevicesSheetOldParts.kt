/*
 * Kept out of the build: Parts of another design cut from the devices slice: SheetHead and
 * DeviceRow on LiquidCard (GoldenPill, deviceIcon, cabFmt, d.name/createdAt), and DevicesSheet's
 * old TextButton rows (blockDevice, unblockDevice). The sheet now uses
 * deviceActions/BannedDeviceActions.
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
                            enabled = busy == null,
                        ) { Text(tr("Отключить"), color = c.accent) }
                    }
                } else {
                    TextButton(onClick = { confirm = d.id }, enabled = busy == null) {
                        Text(tr("Отключить"), color = c.accent)
                    }
                }
            }

                DeviceRow(d, d.id == me) {
                    TextButton(
                        onClick = { scope.launch { controller.cabinet.unblockDevice(sub.id, d.id) } },
                        enabled = busy == null,
                    ) { Text(tr("Разрешить")) }
                }
