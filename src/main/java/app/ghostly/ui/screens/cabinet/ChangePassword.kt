/*
 * Changes the cabinet password from the old and new field values through the cabinet controller,
 * stores the Outcome, and closes the sheet only on success.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome

internal suspend fun changePassword(
    controller: GhostlyController,
    onClose: () -> Unit,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    outcome: MutableState<Outcome?>,
) {
    val res = controller.cabinet.changePassword(oldPassword.value, newPassword.value)
    outcome.value = res
    if (res.ok) {
        onClose()
    }
}
