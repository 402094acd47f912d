/*
 * Drives the cabinet's Telegram sign-in. telegram() asks the API for a login, publishes it in the
 * telegram flow for a waiting screen, opens the link, and polls every two seconds until the
 * login's ttl runs out. Each poll result ends with a toast, stores a ticket for the second-factor
 * step, or completes sign-in through signedIn. Only one poll loop runs at a time, tracked in
 * tgJob, and cancelTelegram stops it.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Состояние кабинета Ghostly. */
class Cabinet(
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
    val api: CabinetApi,
) {
    private val _telegram = MutableStateFlow<TelegramWait?>(null)
    val telegram: StateFlow<TelegramWait?> = _telegram

    /**
     * Set only when an ok poll reports need_totp.
     */
    private val _ticket = MutableStateFlow<String?>(null)

    /** Telegram-логин: открыть ссылку входа и дождаться подтверждения. */
    fun telegram() {
        // Cancelling the previous job first keeps a single poll loop alive.
        tgJob?.cancel()
        tgJob = scope.launch {
            val login = try {
                val resp = api.post("/api/web/tg/login/start")
                api.decode(TgLogin.serializer(), resp)
            } catch (e: CabinetException) {
                toast(e.message.orEmpty()); return@launch
            }
            _telegram.value = TelegramWait(login)
            openTelegram()
            // ttl is in seconds; for example, ttl 120 puts the deadline 120000 ms ahead, about 60
            // polls at two-second intervals.
            val deadline = now() + login.ttl * 1000L
            try {
                // If the deadline passes with no final status, the loop ends silently.
                while (isActive && now() < deadline) {
                    delay(2_000)
                    val res = try {
                        api.post(
                            "/api/web/tg/login/poll",
                            jsonOf("code" to login.code, "poll" to login.poll),
                            true,
                        )
                    } catch (e: CabinetException) {
                        // Network failures retry on the next tick; any other error ends the wait.
                        if (e.network) continue
                        toast(e.message.orEmpty()); return@launch
                    }
                    when (res.string("status")) {
                        "pending" -> continue
                        "denied" -> { toast(tr("Вход отклонён в Telegram")); return@launch }
                        "ok" -> {
                            if (res.bool("need_totp") == true) {
                                // UI снял экран ожидания; дальше — стандартный 2FA-шаг.
                                _ticket.value = res.string("ticket")
                                return@launch
                            }
                            signedIn(); return@launch  // сессия получена
                        }
                        else -> { toast(tr("Ссылка для входа устарела, попробуйте ещё раз")); return@launch }
                    }
                }
            } finally {
                // Clears the wait state on every exit, including cancellation and timeout.
                _telegram.value = null
            }
        }
    }

    /** Открыть ссылку входа в Telegram. */
    fun openTelegram() {
        val login = _telegram.value?.login ?: return
        // Uses the web link, or tg when web is blank.
        platform.openUrl(login.web.ifBlank { login.tg })
    }

    /** Отменить ожидание входа в Telegram. */
    fun cancelTelegram() {
        tgJob?.cancel()
        // Cleared here too, so the waiting screen hides without waiting for the cancelled job's
        // finally.
        _telegram.value = null
    }

    private suspend fun signedIn() {
        show(fetchState())
        haptic(Haptic.SUCCESS)
        api.setAutoSignIn(true)
        pairAfterSignIn()
    }

    private var tgJob: Job? = null
}
