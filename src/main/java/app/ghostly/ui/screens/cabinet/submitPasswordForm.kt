/*
 * passes the form's login and password to the cabinet and keeps its reply as the error text.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState

import app.ghostly.core.account.Cabinet

// submits the password form — shared between register and login
internal suspend fun submitPasswordForm(
    register: Boolean,
    cab: Cabinet,
    login: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
) {
    // true picks register, false picks login; either reply replaces any older error text.
    error.value = if (register) cab.register(login.value, password.value)
    else cab.login(login.value, password.value)
}
