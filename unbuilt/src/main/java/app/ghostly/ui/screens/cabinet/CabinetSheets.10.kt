/*
 * Renders one account device as a rounded, bordered tile. DeviceRow reads only the Device fields
 * model, os, ago and active, plus the caller's mine flag. The mine flag drives both the accent
 * border and the chip, while active drives the icon tint and a stale-device note. The caller
 * supplies the actions content, which is laid out below the header in the same column, so it
 * shares the tile's padding and background.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ghostly.core.account.Device
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.Tone
import app.ghostly.ui.theme.Ghost

// One device entry: icon, name with an optional "this device" chip, a subtitle line and an actions slot below.
@Composable
private fun DeviceRow(d: Device, mine: Boolean, actions: @Composable ColumnScope.() -> Unit) {
    // The same RoundedCornerShape is used for clip and border so the outline follows the clipped
    // background; the viewer's own device gets the accent at 40% alpha and every other device gets
    // the hairline colour.
    Ghost.colors.let { c ->
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.tile))
                .background(c.surface2)
                .border(
                    1.dp,
                    if (mine) c.accent.copy(alpha = 0.40f) else c.hairline,
                    RoundedCornerShape(Radius.tile),
                )
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.surface3),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description is null, which treats the icon as decorative since
                    // the name text beside it carries the meaning.
                    Icon(
                        Icons.Rounded.Devices,
                        null,
                        Modifier.size(20.dp),
                        tint = if (d.active) c.accent else c.ink3,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives this column all the width left after the 38dp box and the 12dp
                // spacer, so long text ellipsizes instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank model falls back to a translated generic label, and its own
                        // weight leaves room for the chip when mine is true.
                        Text(
                            d.model.ifBlank { tr("Устройство") },
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (mine) {
                            Spacer(Modifier.width(8.dp))
                            Chip(tr("это устройство"), Tone.ACCENT)
                        }
                    }
                    // Only non-blank os and ago values are kept, and inactive devices get an extra
                    // note; for example, os "Android", a null ago and active false give "Android ·
                    // " followed by the note. If every part is missing, the Text still renders
                    // with an empty string.
                    val meta = listOfNotNull(
                        d.os?.takeIf { it.isNotBlank() },
                        d.ago?.takeIf { it.isNotBlank() },
                        if (!d.active) tr("давно не заходило") else null,
                    ).joinToString(" · ")
                    Text(
                        meta,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The actions run in the tile's ColumnScope right after the header row with no spacer,
            // so the caller sets any gap.
            actions()
        }
    }
}
