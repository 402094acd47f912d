/*
 * Lets the user hand a subscription to someone else. It finds the subscription by id in the
 * cabinet state, asks the controller for a transfer link inside a coroutine, and then replaces the
 * create button with a panel showing the code, plus copy and share actions. Three remembered
 * values (link, error, working) decide what is drawn. Nothing in this code sets link back to null,
 * so once a link exists the sheet keeps showing it while it stays composed. The sub.bot flag picks
 * both the explanatory text and the share icon.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.launch

import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.theme.Ghost

/**
 * Sheet that hands a subscription to a new owner: creates a transfer link,
 * then shows its code with copy and share actions.
 */
@Composable
private fun TransferSheet(controller: GhostlyController, subId: String, onClose: () -> Unit) {
    // When cabState yields null the sheet returns before any remembered state is created and draws
    // nothing.
    val state = cabState(controller) ?: return
    // If no subscription has this id, the sheet draws nothing and shows no error.
    val sub = state.subs.firstOrNull { it.id == subId } ?: return
    val scope = rememberCoroutineScope()
    // Null means the create step is shown; a non-null value switches to the code panel.
    var link by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, this disables the button and changes its label, so a second request cannot start
    // while one is running.
    var working by remember { mutableStateOf(false) }
    SheetHead(
        tr("Передать подписку"),
        if (sub.bot) tr("Отправьте ссылку новому владельцу: он откроет её в Telegram, и подписка перейдёт к нему") else tr("Новый владелец вводит код в своём кабинете. Код действует сутки"),
        onClose,
    )
    Note(tr("После передачи у подписки сменится ключ: на ваших устройствах она перестанет работать"), Tone.WARN, icon = Icons.Rounded.Info)
    Spacer(Modifier.height(14.dp))
    // Reading the delegated var into a local val allows the smart cast to non-null in the else
    // branch.
    val l = link
    if (l == null) {
        AccentButton(
            if (working) tr("Создаю…") else tr("Создать ссылку передачи"),
            onClick = {
                scope.launch {
                    // The old error is cleared first, so a retry hides the previous failure.
                    working = true
                    error = null
                    // runCatching turns a thrown exception into onFailure, so the flag is still
                    // reset below. An exception with no message leaves error null, and then no
                    // note appears.
                    runCatching { controller.createTransferLink(sub) }
                        .onSuccess { link = it }
                        .onFailure { error = it.message }
                    working = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.SwapHoriz,
            enabled = !working,
        )
        error?.let {
            Spacer(Modifier.height(10.dp))
            Note(it, Tone.BAD)
        }
    } else {
        // The code is the "xfer=" query value, up to any fragment.
        val code = l.substringAfter("xfer=", "").substringBefore('#').ifEmpty { null }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.tile))
                .background(Ghost.colors.surface2)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the extracted code, or the whole link when there is none, in at most two lines
            // with an ellipsis.
            Text(
                code ?: l,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Copies exactly the text shown in the row, then confirms with a toast.
            IconBubble(
                Icons.Rounded.ContentCopy,
                onClick = {
                    controller.platform.copyToClipboard(code ?: l)
                    controller.toast(tr("Скопировано"))
                },
                size = 38.dp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Always shares the full link, not the extracted code.
        SoftButton(
            tr("Поделиться ссылкой"),
            onClick = { controller.platform.share(l) },
            modifier = Modifier.fillMaxWidth(),
            icon = if (sub.bot) Icons.AutoMirrored.Rounded.Send else Icons.Rounded.Share,
        )
    }
}
