/*
 * Renders one row of a selectable app list, where tapping the row adds or removes the app's
 * package from the split set. The row shows an initial-letter badge, the app label and package
 * name, an optional delete button, and a check box. Each composition reads the shared state holder
 * to decide whether the row is checked and whether it can be deleted. Every action goes to the
 * controller, so the row changes only when the updated state flows back through that holder.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.AppEntry
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.theme.GhostColors

/**
 * Built once with the app list and shared dependencies, then called per index as the lazy list's
 * item content.
 */
class AppsPageItemContent(
    private val items: List<AppEntry>, private val controller: GhostlyController, private val s: State<AppSettings>,
    private val c: GhostColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // The index must be within the bounds of items, or the lookup throws.
                val app = items[index]
                // Reading s.value inside the composable ties this row's recomposition to state
                // changes, so the check box follows splitApps without local state.
                val isOn = s.value.splitApps.contains(app.packageName)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .hoverSound()
                        .clickable(onClick = { controller.toggleSplitApp(app.packageName) })
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                            .background(c.accent.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only the first character of the label is uppercased and shown, so "maps"
                        // gives "M"; an empty label gives an empty badge.
                        Text(
                            app.label.take(1).uppercase(),
                            color = c.accent,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Weight 1f lets the text column take whatever width the badge and trailing
                    // controls leave, and long names are cut with an ellipsis instead of pushing
                    // those controls off the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            app.label,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            app.packageName,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The delete button appears only for packages listed in customAppPaths; the
                    // other rows show no delete button.
                    if (app.packageName in s.value.customAppPaths) {
                        // The translated label is resolved here and then set as the button's
                        // content description for screen readers.
                        val label = tr("Удалить")
                        IconBubble(Icons.Rounded.DeleteOutline,
                            onClick = { controller.removeCustomApp(app.packageName) },
                            modifier = Modifier.semantics(properties = AppsPageContentDescription(label)).padding(end = 8.dp),
                            size = 34.dp)
                    }
                    // The check box is filled with the accent colour and shows a tick when the app
                    // is in the split set; otherwise it is transparent with an ink3 border.
                    Box(
                        Modifier.size(24.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (isOn) c.accent else Color.Transparent)
                            .border(1.5.dp, if (isOn) c.accent else c.ink3, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isOn) Icon(
                            Icons.Rounded.Check,
                            contentDescription = null,
                            tint = c.accentInk,
                            modifier = Modifier.size(
                                16.dp
                            )
                        )
                    }
                }
    }
}
