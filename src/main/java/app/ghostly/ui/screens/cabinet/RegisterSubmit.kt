/*
 * Registers an account from the login and password fields, stores the returned error in shared
 * state, and closes the form when there is none.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController

internal class RegisterSubmit(
    private val controller: GhostlyController,
    private val onClose: () -> Unit,
    private val login: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<String?>
) {
    suspend fun submit() {
        // register yields an error message, or null on success
        error.value = controller.cabinet.register(login.value, password.value)
        if (error.value == null) onClose()
    }
}
