/*
 * Ends every session through the single-session revoke call rather than looping over ids, and
 * updates no UI state; a failure becomes a toast.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

internal class SessionRevokeAll(
    private val controller: GhostlyController
) {
    suspend fun revokeAll() {
        // "all" revokes every session at once
        controller.toastFailure(controller.cabinet.revokeSession("all"))
    }
}
