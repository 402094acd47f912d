/*
 * Holds the account cabinet's UI state and any pending payment wait as state flows, and launches
 * background checks on the supplied scope. onReturn either re-checks the pending payment or, with
 * none pending, refreshes a ready cabinet. forgetPayment cancels the payment watcher and clears
 * the wait. The companion parses subscription and deep-link URLs and maps server reason codes to
 * translated messages.
 */
package app.ghostly.core.account

import app.ghostly.core.GhostlyController
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class Cabinet(
    private val scope: CoroutineScope,
) {

    /**
     * The cabinet always starts locked until other code replaces this value.
     */
    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Locked())

    private val _payment = MutableStateFlow<PaymentWait?>(null)

    private var payJob: Job? = null

    /**
     * While true, onReturn ignores every call.
     */
    private var frozen: Boolean = false

    fun onReturn() {
        if (frozen) return
        val w = _payment.value
        if (w == null) {
            // With no pending payment, only a Ready cabinet is refreshed, so returning to a locked
            // cabinet starts no request.
            if (_ui.value is CabinetUi.Ready) refresh()
            return
        }
        scope.launch {
            // A thrown error or a null status ends the check quietly and leaves the pending
            // payment as it was.
            val s = runCatching { orderStatus(w, check = true) }.getOrNull() ?: return@launch
            // Restart watching with the payment window almost used up, so it ends shortly.
            if (s == "issued" || s == "cancelled") watch(w.copy(since = now() - PAY_WINDOW_MS + 4_000))
        }
    }

    fun forgetPayment() {
        // Cancelling the job before clearing the wait means a later onReturn takes the no-payment
        // refresh path.
        payJob?.cancel()
        _payment.value = null
    }

    private data class Auto(
        val state: CabinetState? = null,
        val why: String? = null,
        val bot: Boolean = false,
        val network: Boolean = false,
    )

    companion object {
        /**
         * 20 × 60,000 = 1,200,000 ms, which is 20 minutes.
         */
        private const val PAY_WINDOW_MS = 20L * 60_000L

        fun now(): Long = GhostlyController.now()

        fun subIdOf(url: String): String? =
            url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
                .takeIf { it.matches(Regex("sub_[A-Za-z0-9_]{6,48}")) }

        fun deviceKey(hwid: String): String = Sha256.hex(hwid).take(12)

        /**
         * The result pairs a target ("cabinet" or "renew", or "topup" from the ghostly scheme)
         * with an optional value that only fragment renew links fill. Unsupported links give null.
         */
        fun linkTarget(url: String): Pair<String, String?>? {
            val u = url.trim()
            val low = u.lowercase()
            if (low.startsWith("ghostly://")) {
                return when (low.removePrefix("ghostly://").substringBefore('?').substringBefore('/').substringBefore('#')) {
                    "account", "cabinet", "paid" -> "cabinet" to null
                    "renew" -> "renew" to null
                    "topup" -> "topup" to null
                    else -> null
                }
            }
            if (!low.startsWith("https://") && !low.startsWith("http://")) return null
            val host = GhostlyDomains.hostOf(u)
            if (host == "t.me" || host == "telegram.me") {
                val bot = u.substringAfter("://").substringAfter('/').substringBefore('?').substringBefore('/').lowercase()
                return if (bot == "ghostlyvpnrubot" && low.contains("start=renew")) "renew" to null else null
            }
            if (!GhostlyDomains.isOurs(u)) return null
            val frag = u.substringAfter('#', "")
            return when {
                // "#renew=m3&x=1" gives ("renew", "m3"), and a blank value such as "#renew=" gives
                // ("renew", null).
                frag.startsWith("renew=") -> "renew" to frag.removePrefix("renew=").substringBefore('&').takeIf { it.isNotBlank() }
                frag == "renew" -> "renew" to null
                frag == "cabinet" -> "cabinet" to null
                else -> null
            }
        }

        /**
         * The bot flag only changes the text for "unknown" and "stale". A code not listed here is
         * returned untranslated.
         */
        fun reasonText(why: String?, bot: Boolean): String? = when (why) {
            null -> null
            "not_first_device" -> tr("Подписку сначала добавили на другом устройстве. Войдите один раз, и дальше приложение будет входить само")
            "unknown", "stale" -> if (bot) tr("Подписка из Telegram-бота: войдите через Telegram") else tr("Войдите, чтобы управлять подпиской")
            "revoked" -> tr("Эта подписка отозвана. Войдите в аккаунт, чтобы узнать подробности")
            "no_owner" -> tr("Не получилось понять, чей это аккаунт. Войдите через Telegram или по логину")
            "ambiguous" -> tr("Не получилось понять, чей это аккаунт. Войдите через Telegram или по логину")
            "no_device_id", "device_not_registered" -> tr("Приложение ещё не обновляло эту подписку. Обновите её и попробуйте снова")
            "totp" -> tr("У аккаунта включена двухэтапная защита: войдите по логину и коду")
            "rate" -> tr("Слишком много попыток. Подождите пару минут")
            "unknown_sub" -> tr("Сервер не знает эту подписку")
            else -> why
        }
    }
}
