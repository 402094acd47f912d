/*
 * Runs account actions against CabinetApi and feeds subscriptions into the app through the
 * importSub callback. Password changes and session revocation pass through act with a localized
 * success message, and Telegram linking runs through background and opens the link the server
 * returns. A payment wait is published in _payment, and payJob holds at most one watcher
 * coroutine, replaced on each new wait.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

class Cabinet(
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
    private val appSubIds: () -> Set<String>,
    private val importSub: (String) -> Unit,
    private val api: CabinetApi = CabinetApi(),
) {
    private val _payment = MutableStateFlow<PaymentWait?>(null)
    private var payJob: Job? = null

    suspend fun changePassword(old: String, newPassword: String): Outcome =
        act("password", null, tr("Пароль изменён, другие сессии завершены")) {
            api.post(
                "/api/web/password",
                jsonOf("old" to old, "new" to newPassword),
            )
        }

    suspend fun revokeSession(id: String): Outcome =
        act(
            "session:$id", null,
            if (id == "all") {
                tr("Остальные сессии завершены")
            } else {
                tr("Сессия завершена")
            },
        ) {
            api.post("/api/web/sessions/revoke", jsonOf("id" to id))
        }

    suspend fun linkTelegram(): String =
        background("tglink") {
            val j = api.post("/api/web/tg/link")
            // The "web" link is used first and "tg" second; if neither is present,
            // CabinetException is thrown and nothing is opened.
            val url = j.string("web") ?: j.string("tg") ?: throw CabinetException(tr("Сервер не дал ссылку"))
            platform.openUrl(url)
        }

    // Adds a subscription to the app.
    fun addToApp(sub: CabinetSub) {
        importSub(sub.url)
    }

    // Uses the fresh state if given and decodable with subscriptions, otherwise the current state,
    // and imports the active subscriptions still absent from the app.
    private suspend fun addMissingSubs(fresh: JsonObject? = null) {
        // A fresh state that fails to decode or has no subscriptions falls back to state; if state
        // is also null, nothing is imported.
        val st =
            fresh?.let { runCatching { api.decode(CabinetState.serializer(), it) }.getOrNull() }
                ?.takeIf { it.subs.isNotEmpty() }
                ?: state
                ?: return
        val have = appSubIds()
        // Only active subscriptions with a non-blank url whose id is not yet in the app are
        // imported, so repeated calls do not add duplicates.
        st.subs
            .filter { it.active && it.id !in have && it.url.isNotBlank() }
            .forEach { importSub(it.url) }
    }

    private fun watch(w: PaymentWait) {
        // The previous watcher is cancelled first, so only the newest wait is ever polled.
        payJob?.cancel()
        _payment.value = w
        payJob = scope.launch { watchPayment(w, this@Cabinet) }
    }

    // Bot orders are queried through the bot endpoint, others by order id.
    private suspend fun orderStatus(w: PaymentWait, check: Boolean): String =
        if (w.bot) {
            val o =
                api
                    .post(
                        "/api/web/app/bot/order",
                        jsonOf("order_id" to w.orderId, "check" to check),
                        true,
                    ).obj("order") ?: JsonObject(emptyMap())
            o.string("status") ?: ""
        } else {
            api.get("/api/web/order/${w.orderId}").string("status") ?: ""
        }
}
