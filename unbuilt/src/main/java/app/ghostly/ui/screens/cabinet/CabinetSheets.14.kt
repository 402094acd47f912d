/*
 * Builds short "browser · OS" labels from User-Agent strings and a sheet for changing the account
 * password. The sheet keeps the three password inputs and the last failed outcome in remembered
 * state. It also reads `controller.cabinet.busy` to lock the button and relabel it while the value
 * is "password". Pressing the button launches `changePassword` in the composition's coroutine
 * scope. Success closes the sheet and clears the inputs, and any other outcome is kept for
 * `OutcomeNote`.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Field
import kotlinx.coroutines.launch

/** Кто/что вошёл: «Firefox · Windows» / «Ghostly · Android» из User-Agent.
 *  Для `GhostlyVPN/…` показываем «Ghostly» и ОС из скобок. */
private fun uaName(ua: String): String {
    // Наш клиент: берём ОС из скобок до первой «;».
    if (ua.contains("GhostlyVPN/")) {
        // Example: "GhostlyVPN/1.2 (Android 14; Pixel)" gives "Android 14", so the label is
        // "Ghostly · Android 14". Without a '(' the empty fallback leaves os blank, and the label
        // is just "Ghostly".
        val os = ua.substringAfter('(', "").substringBefore(';').substringBefore(')').trim()
        return "Ghostly" + (if (os.isNotBlank()) " · $os" else "")
    }
    // YaBrowser проверяем раньше Edg/ и Chrome/.
    val browser = when {
        ua.contains("YaBrowser")  -> tr("Яндекс Браузер")
        ua.contains("Edg/")       -> "Edge"
        ua.contains("OPR/") || ua.contains("Opera") -> "Opera"
        ua.contains("Firefox/")   -> "Firefox"
        // The first match wins. Chrome is checked before Safari because Chrome strings also carry
        // "Safari/".
        ua.contains("Chrome/")    -> "Chrome"
        ua.contains("Safari/")    -> "Safari"
        else                      -> tr("Браузер")
    }
    val os: String? = when {
        // iPhone/iPad come before "Mac OS X" because iOS strings say "like Mac OS X". Android
        // comes before Linux because Android strings also contain "Linux".
        ua.contains("iPhone") || ua.contains("iPad") -> "iOS"
        ua.contains("Android") -> "Android"
        ua.contains("Windows") -> "Windows"
        ua.contains("Mac OS X")-> "macOS"
        ua.contains("Linux")   -> "Linux"
        else -> null
    }
    return browser + (if (os != null) " · $os" else "")
}

@Composable
private fun PasswordSheet(controller: GhostlyController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    val old = remember { mutableStateOf("") }
    val neu = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    // An empty repeat field never counts as a mismatch, so no error shows before the user types
    // there.
    val mismatch = again.value.isNotEmpty() && again.value != neu.value
    SheetHead(tr("Сменить пароль"), tr("Остальные сессии завершатся"), onClose)
    // Editing the current or new password clears a shown failure so it doesn't outlive the input
    // it was about.
    Field(old.value, { old.value = it; outcome.value = null }, tr("Текущий пароль"), secret = true)
    Spacer(Modifier.height(12.dp))
    Field(neu.value, { neu.value = it; outcome.value = null }, tr("Новый пароль"),
        secret = true, hint = tr("Не короче 8 символов"))
    Spacer(Modifier.height(12.dp))
    Field(again.value, { again.value = it }, tr("Ещё раз"),
        secret = true, error = if (mismatch) tr("Пароли не совпадают") else null,
        imeAction = ImeAction.Done)
    Spacer(Modifier.height(16.dp))
    // The button is enabled only when the current password is non-empty, the new one has at least
    // 8 characters, the repeat equals it and no cabinet operation is busy. For example, "abc12345"
    // with a matching repeat passes.
    AccentButton(
        text = if (busy == "password") tr("Сохраняю…") else tr("Сменить пароль"),
        onClick = {
            scope.launch {
                when (val r = controller.changePassword(
                    oldPassword = old.value,
                    newPassword = neu.value,
                )) {
                    is Outcome.Success -> {
                        // After success the sheet closes first, then the outcome and both
                        // passwords are reset.
                        onClose()
                        outcome.value = null
                        old.value = ""; neu.value = ""
                    }
                    else -> outcome.value = r
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = old.value.isNotEmpty() && neu.value.length >= 8
            && again.value == neu.value && busy == null,
    )
    // A null outcome shows nothing, so the note appears only after a non-success result.
    OutcomeNote(outcome.value, null)
}
