/*
 * asks the cabinet to start a trial; nothing is read back or stored here.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.account.Cabinet

private suspend fun startTrial(cab: Cabinet) {
    cab.trial()
}
