/*
 * Runs account actions against CabinetApi: balance top-up, trial activation, cancelling or paying
 * an order, and issuing or claiming subscription transfer codes. Checkout replies pass through
 * afterCheckout. It either opens the provider page and watches the order, or treats the charge as
 * done: it reloads, refreshes the affected subscription and pulls in new ones. Most actions go
 * through act with a busy key and a success text.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

class Cabinet(
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
    /** Refreshes a single subscription by id after a payment that may have changed it. */
    private val refreshSub: (String) -> Unit = {},
    val api: CabinetApi,
) {
    // Key of the action now running, such as "topup", or null when idle.
    private val _busy = MutableStateFlow<String?>(null)

    // ── money top-up → checkout ───────────────────────────────────────────────
    // Marks the cabinet busy while the checkout runs; API errors come back as a failed Outcome.
    suspend fun topup(amount: Int): Outcome = scope.async {
        _busy.value = "topup"
        // The finally block clears the busy key even when the request throws.
        try {
            val j = api.post(
                "/api/web/checkout",
                jsonOf("kind" to "topup", "amount" to amount),
            )
            afterCheckout(j, false, tr("Пополнение баланса"), null)
        } catch (e: CabinetException) {
            // Only CabinetException becomes a failed Outcome; any other exception reaches the
            // caller.
            haptic(Haptic.ERROR)
            Outcome(false, e.message, e.code, e.body)
        } finally {
            _busy.value = null
        }
    }.await()

    /**
     * Interpret a checkout response. A redirect (provider payment page) → open the browser and
     * watch the order; a direct debit → reload the cabinet and refresh the affected subscription
     * right away.
     */
    private suspend fun afterCheckout(
        j: JsonObject,
        bot: Boolean,
        title: String,
        subId: String?,
    ): Outcome {
        // The reply may wrap its fields under "result" or send them at top level; both shapes are
        // read the same way.
        val result = j.obj("result") ?: j
        val redirect = result.string("redirect")
        // Accepts either a nested order object with an id or a plain "order" string.
        val orderId = result.obj("order")?.string("id") ?: result.string("order")
        // Both a redirect and an order id are needed to treat this as a provider payment;
        // otherwise the charge is taken as already made.
        if (redirect != null && orderId != null) {
            // A numeric 150.0 becomes 150, and 99.9 is cut to 99; a missing or unparsable amount
            // gives 0.
            val amount = result.obj("order")?.get("amount")
                ?.let { runCatching { it.toString().toDouble().toInt() }.getOrNull() } ?: 0
            // The order is put under watch before the browser opens.
            watch(PaymentWait(orderId, bot, title, amount, redirect))
            platform.openUrl(redirect)
            return Outcome(true, tr("Откроется страница оплаты. После оплаты возвращайтесь сюда"), body = j)
        }
        reload()
        subId?.let { refreshSub(it) }
        // A paid order may have granted a new service: pull it right away.
        addMissingSubs()
        haptic(Haptic.SUCCESS)
        toast(tr("Оплачено. Подписка уже обновилась"))
        return Outcome(true, body = j)
    }

    // ── trial ─────────────────────────────────────────────────────────────────

    suspend fun trial(): Outcome = act(
        "trial",
        null,
        tr("Пробный период включён. Подписка уже в приложении"),
    ) {
        val o = api.post("/api/web/trial")
        // Materialize the new trial subscription in this app right away.
        addMissingSubs(o)
        o
    }

    // ── cancel an active order ────────────────────────────────────────────────

    suspend fun cancelOrder(order: Order, bot: Boolean): Outcome = act(
        "cancel:${order.id}",
        null,
        tr("Заказ отменён"),
    ) {
        // Bot orders use the order-cancel endpoint, others the delete endpoint.
        if (bot) api.post("/api/web/order-cancel/${order.id}", null, false, false)
        else api.post("/api/web/order/delete/${order.id}", null, false, false)
    }

    // ── pay an open money order ───────────────────────────────────────────────

    /** Open an order's stored payment URL and watch the order until it is paid. Orders
     *  without a URL are ignored. */
    fun payOrder(order: Order, bot: Boolean) {
        // An order without a stored URL returns here, so nothing is watched or opened.
        val url = order.url ?: return
        val id = order.id
        val title = order.title ?: tr("Заказ")
        watch(PaymentWait(id, bot, title, order.amount, url))
        platform.openUrl(url)
    }

    // ── transfer ──────────────────────────────────────────────────────────────

    /** Issue a transfer code for a subscription. Returns (code, ttl text). */
    suspend fun transfer(sub: CabinetSub): Pair<String, String> = scope.async {
        // Unlike the other actions, this one sets no busy key and lets API errors reach the
        // caller.
        val j = api.post("/api/${sub.id}/transfer", null, false, false)
        val n = j.obj("transfer") ?: j
        (n.string("code") ?: j.string("code") ?: "") to (n.string("ttl") ?: "")
    }.await()

    /** Claim a transfer code onto the current cabinet. */
    suspend fun claimTransfer(code: String): Outcome = act(
        "claim",
        null,
        tr("Подписка перешла на ваш аккаунт"),
    ) {
        val o = api.post(
            "/api/web/transfer/claim",
            jsonOf("code" to code.trim()),
        )
        // Pull the claimed subscription into the app.
        addMissingSubs(o)
        o
    }
}
