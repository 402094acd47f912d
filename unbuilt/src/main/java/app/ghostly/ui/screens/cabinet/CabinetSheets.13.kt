/*
 * Renders a panel listing where the account is signed in, built from the cabinet state that
 * cabState returns. Each row shows the session's agent name, IP and last-seen time, with a
 * per-session revoke button. A bulk action revokes every other session. Both actions run as
 * coroutines on the controller's cabinet. The cabinet's busy flow marks which revoke is in flight,
 * and fullAccess decides whether the revoke controls or an explanatory note appear.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch

/* ── Sessions ── */

@Composable
private fun SessionsSheet(controller: GhostlyController, onClose: () -> Unit) {
    // If cabState yields null, the function returns before drawing anything, header included.
    val st = cabState(controller) ?: return
    val scope = rememberCoroutineScope()
    // busy holds a key for the action in progress; each row compares it with "session:<id>" so
    // only that row's button shows an ellipsis.
    val busy = controller.cabinet.busy.collectAsState()
    SheetHead(tr("Сессии"), tr("Где сейчас открыт ваш аккаунт"), onClose)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (s in st.sessions) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile))
                    .background(Ghost.colors.surface2).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(uaName(s.ua), style = MaterialTheme.typography.titleSmall)
                        if (s.current) {
                            Spacer(Modifier.width(8.dp))
                            Chip(tr("эта"), tone = Tone.ACCENT)
                        }
                    }
                    // Blank parts are filtered out before joining, so a missing IP or time leaves
                    // no stray separator; if both are blank the line is empty.
                    Text(
                        listOf(s.ip, agoText(s.last)).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The current session never gets a revoke button, and without fullAccess no row
                // does.
                if (!s.current && st.fullAccess) {
                    val bs = busy.value
                    SoftButton(
                        if (bs == "session:${s.id}") "…" else tr("Завершить"),
                        { scope.launch { controller.cabinet.revokeSession(s) } },
                    )
                }
            }
        }
    }
    // The bulk button needs full access and at least two sessions.
    if (st.fullAccess && st.sessions.size > 1) {
        Spacer(Modifier.height(14.dp))
        SoftButton(tr("Завершить все, кроме этой"), { scope.launch { controller.cabinet.revokeOthers() } },
            Modifier.fillMaxWidth(), color = Ghost.colors.bad)
    }
    if (!st.fullAccess) {
        Spacer(Modifier.height(12.dp))
        Note(tr("Завершать сессии можно после обычного входа: через Telegram или по логину"))
    }
}
