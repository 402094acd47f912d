/*
 * Revokes one session in the cabinet by its id, without touching any UI state; a failure becomes a
 * toast.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Session

internal class SessionRevoke(
    private val controller: GhostlyController,
    private val session: Session
) {
    suspend fun revoke() {
        controller.toastFailure(controller.cabinet.revokeSession(session.id))
    }
}
