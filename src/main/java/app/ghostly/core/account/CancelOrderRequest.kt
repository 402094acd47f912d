/*
 * Cancels an order by posting to either the bot endpoint or the site endpoint, and returns the raw
 * response.
 */
package app.ghostly.core.account

/** Запрос для [cancelOrder]: у бота id заказа в теле, у сайта — в пути. */
internal suspend fun Cabinet.cancelOrderRequest(bot: Boolean, order: Order) =
    if (bot) {
        api.post("/api/web/app/bot/cancel", jsonOf("order_id" to order.id))
    } else {
        api.post("/api/web/order/${order.id}/cancel")
    }
