/*
 * Compose sheet that collects a login and password as local remembered state, along with an error
 * message. It passes them to controller.cabinet.registerCredentials from a coroutine. The
 * cabinet's busy flow sets both the button label and whether the button is enabled. A null result
 * closes the sheet, and any other returned string is shown as the password field's error.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Field
import kotlinx.coroutines.launch

// Sheet that adds a login and password to the current account.
@Composable
private fun RegisterSheet(controller: GhostlyController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means idle. The value "login" switches the button to its saving label, and any non-null
    // value disables the button.
    val busy by controller.cabinet.busy.collectAsState()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    SheetHead(tr("Логин и пароль"), tr("Подписки и баланс останутся здесь, просто появится вход с любого устройства"), onClose)
    // Editing either field clears error, so a failure message disappears as soon as the user types
    // again.
    Field(login, { login = it; error = null }, tr("Логин"), placeholder = tr("латиница, 3–32 символа"))
    Spacer(Modifier.height(12.dp))
    Field(password, { password = it; error = null }, tr("Пароль"), error = error,
        hint = tr("Не короче 8 символов"), secret = true, imeAction = ImeAction.Done)
    Spacer(Modifier.height(16.dp))
    // Enabling requires a trimmed login of at least 3 characters and a password of at least 8. For
    // example, " ab " trims to 2 characters and keeps the button disabled.
    AccentButton(
        text = if (busy == "login") tr("Сохраняю…") else tr("Сохранить"),
        onClick = {
            scope.launch {
                // The login is trimmed here, the same way the enabled check trims it, and the
                // password is sent exactly as typed.
                error = controller.cabinet.registerCredentials(login.trim(), password)
                if (error == null) onClose()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = login.trim().length >= 3 && password.length >= 8 && busy == null,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Сохраняя, вы принимаете оферту и условия сервиса и соглашаетесь на обработку персональных данных"),
        style = MaterialTheme.typography.bodySmall,
    )
}
