/*
 * Cancels an order through the cabinet, passing the bot flag along unchanged; a failure becomes a
 * toast.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Order

internal suspend fun cancelOrder(controller: GhostlyController, order: Order, bot: Boolean) {
    controller.toastFailure(controller.cabinet.cancelOrder(order, bot))
}
