/*
 * Holds the account cabinet state and runs account actions through CabinetApi on the given scope.
 * Actions record their key in the shared busy flow, so act refuses to start while a different
 * action runs, and every path clears the key in finally. A successful act reloads state, refreshes
 * the affected subscription, gives haptic feedback and toasts a message. A CabinetException
 * becomes an Outcome or error text instead of propagating.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Личный кабинет: состояние ([CabinetUi]) и действия над аккаунтом через [CabinetApi].
 */
class Cabinet internal constructor(
    private val scope: CoroutineScope,
    internal val toast: suspend (String) -> Unit,
    internal val haptic: (Haptic) -> Unit,
    internal val refreshSub: (String) -> Unit,
    val api: CabinetApi,
) {
    internal val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Loading)
    /**
     * Key of the running action, or null when idle.
     */
    private val _busy = MutableStateFlow<String?>(null)
    private val _ticket = MutableStateFlow<String?>(null)

    // ---- Выход ----------------------------------------------------------

    fun logout(): Job = scope.launch {
        _busy.value = "logout"
        try {
            // Сервер может быть недоступен — локальный выход всё равно выполняем.
            runCatching { api.post("/api/web/logout") }
            api.forgetSession()
            api.setAutoSignIn(false)
            _ticket.value = null
            // If fetching state fails, the signed-out screen still appears, just with a null
            // state.
            val state = runCatching { fetchState() }.getOrNull()
            _ui.value = CabinetUi.SignedOut(state = state)
        } finally {
            _busy.value = null
        }
    }

    /** Фоновое действие под ключом [key]; возвращает текст ошибки или null при успехе. */
    private suspend fun background(key: String, block: suspend () -> Unit): String? = scope.async {
        // Runs in the cabinet scope via async and is awaited, so the caller suspends until the
        // block finishes.
        _busy.value = key
        try {
            block()
            null
        } catch (e: CabinetException) {
            haptic(Haptic.ERROR)
            // An exception without a message still returns non-null, so callers see a failure.
            e.message ?: ""
        } finally {
            _busy.value = null
        }
    }.await()

    /**
     * Действие на сервере под ключом [key]: не запускается, пока занято другое действие;
     * при успехе перезагружает состояние, обновляет подписку [subId] и показывает сообщение.
     */
    private suspend fun act(
        key: String,
        subId: String?,
        done: String?,
        call: suspend () -> JsonObject,
    ): Outcome = scope.async {
        // Only a different key blocks. A busy "logout" rejects "extend", but a busy "extend" lets
        // another "extend" through.
        if (_busy.value != null && _busy.value != key) {
            return@async Outcome(false, tr("Подождите, предыдущее действие ещё выполняется"))
        }
        _busy.value = key
        try {
            val j = call()
            // The result.message field wins, then the top-level message, then done; if all are
            // null, no toast is shown.
            val message = j.obj("result")?.string("message") ?: j.string("message") ?: done
            // A CabinetException thrown here turns the outcome into a failure even though the
            // server call succeeded.
            reload()
            if (subId != null) {
                refreshSub(subId)
            }
            haptic(Haptic.SUCCESS)
            message?.let { toast(it) }
            Outcome(true, message, null, j)
        } catch (e: CabinetException) {
            haptic(Haptic.ERROR)
            // A failure carries the exception's code and body for the caller.
            Outcome(false, e.message, e.code, e.body)
        } finally {
            _busy.value = null
        }
    }.await()

    /** Для подписок бота — отдельный путь, иначе путь сайта [site]. */
    private fun botPath(sub: CabinetSub, action: String, site: String): String =
        if (sub.bot) "/api/web/app/bot/$action" else site

    suspend fun extend(sub: CabinetSub, days: Int): Outcome =
        act(
            "extend",
            sub.id,
            tr("Подписка продлена на {0} {1}", days, L10n.plural(days, "день", "дня", "дней")),
        ) {
            // Bot subscriptions use the bot extend path and others use the site path, both with
            // the same sub_id and days body.
            api.post(
                botPath(sub, "extend", "/api/web/extend"),
                jsonOf("sub_id" to sub.id, "days" to days),
            )
        }

}
