/*
 * Shows a form for claiming a subscription with a transfer code. The button launches
 * controller.cabinet.claim in a coroutine and stores the returned Outcome, which OutcomeNote
 * displays under the button.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Field
import kotlinx.coroutines.launch

/** Активация подписки по коду передачи. */
@Composable
private fun ClaimSheet(controller: GhostlyController, onClose: () -> Unit) {
    // Claim suspends, so it runs in this composition-bound scope, which is cancelled when the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the name of the cabinet operation in progress, or null; "claim" changes the button
    // label, and any non-null value disables the button.
    val busy by controller.cabinet.busy.collectAsState()
    var code by remember { mutableStateOf("") }
    // Null means there is no result to show; each edit resets it so an old result never sits
    // beside new input.
    var outcome by remember { mutableStateOf<Outcome?>(null) }

    SheetHead(
        tr("Подписка по коду"),
        tr("Владелец подписки создаёт код передачи в своём кабинете. Код действует сутки"),
        onClose,
    )

    Field(
        value = code,
        onValueChange = {
            code = it
            outcome = null
        },
        placeholder = tr("Код передачи"),
        imeAction = ImeAction.Done,
    )

    Spacer(Modifier.height(16.dp))
    // The button is enabled only with at least six characters and no operation running; a
    // five-character code keeps it disabled.
    AccentButton(
        text =
            if (busy == "claim") tr("Проверяю…")
            else tr("Получить подписку"),
        onClick = {
            scope.launch { outcome = controller.cabinet.claim(code) }
        },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Rounded.SwapHoriz,
        enabled = code.length >= 6 && busy == null,
    )
    OutcomeNote(outcome, null)
}
