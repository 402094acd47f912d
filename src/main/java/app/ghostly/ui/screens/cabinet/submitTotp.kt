/*
 * passes the typed TOTP code to the cabinet.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableState

import app.ghostly.core.account.Cabinet

internal suspend fun submitTotp(
    cab: Cabinet,
    code: MutableState<String>,
    error: MutableState<String?>
) {
    // the cabinet's reply becomes the error state's value.
    error.value = cab.totp(code.value)
}
