/*
 * Cancels an order through the cabinet, passing the bot flag along unchanged.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Order

internal suspend fun openOrdersCancel(controller: GhostlyController, order: Order, bot: Boolean) {
    controller.cabinet.cancelOrder(order, bot)
}
