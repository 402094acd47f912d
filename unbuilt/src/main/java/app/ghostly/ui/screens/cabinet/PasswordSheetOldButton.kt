/*
 * Kept out of the build: PasswordSheet's old button body from another design
 * (controller.changePassword, Outcome.Success); the sheet now calls changePassword.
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
