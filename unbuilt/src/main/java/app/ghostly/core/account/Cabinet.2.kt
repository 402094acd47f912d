/*
 * Keeps the cabinet screen state in a state flow that CabinetApi requests fill. reload fetches the
 * authenticated state and shows it as Ready, or forgets the session and shows SignedOut when the
 * server reports no auth. autoSignIn maps a subscription URL to its cabinet link, stores any pair
 * code, and trades the link's one-time app code for a session.
 */
package app.ghostly.core.account

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class Cabinet(context: Context) {

    private val api = CabinetApi(context)

    /**
     * Stays Loading until a reload or sign-out replaces it.
     */
    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Loading)

    /** Параметр pair из ссылки последней связки; null, если сервер его не выдал. */
    private var pairCode: String? = null

    /** Текущее состояние кабинета с сервера. */
    private suspend fun fetchState(): CabinetState =
        api.decode(CabinetState.serializer(), api.post("/api/web/app/state", auth = true))

    private fun show(st: CabinetState) {
        _ui.value = CabinetUi.Ready(st)
    }

    /** Обновить состояние кабинета; если запрос не удался, экран не меняется. */
    suspend fun reload() {
        // Any failure returns before touching the flow, so a first failed reload leaves Loading on
        // screen.
        val st = runCatching { fetchState() }.getOrNull() ?: return
        if (st.auth) show(st) else signedOutLocally()
    }

    /**
     * Забывает сессию и показывает экран входа с публичным состоянием, если его удалось
     * получить.
     */
    private suspend fun signedOutLocally() {
        api.forgetSession()
        // Fetched again after forgetting the session, so this is the public state; if that request
        // fails, SignedOut carries null.
        _ui.value = CabinetUi.SignedOut(state = runCatching { fetchState() }.getOrNull())
    }

    /**
     * Проверяет, привязана ли [subUrl] к аккаунту, и если да — заходит в кабинет
     * автоматически, обменяв одноразовый код входа из ссылки на сессию
     * (см. /api/web/app/login).
     */
    private suspend fun autoSignIn(subUrl: String): Auto {
        // An unparseable URL yields an Auto with no reason and no network flag.
        val id = subIdOf(subUrl) ?: return Auto()
        val link = try {
            api.decode(
                GhostlyAccount.Link.serializer(),
                api.post("/sub/$id/cabinet", jsonOf("go" to "cabinet"), auth = true, forLink = true),
            )
        } catch (e: CabinetException) {
            // Network errors give a null reason and only set the flag; other errors pass their
            // message.
            return Auto(reason = if (e.network) null else e.message, network = e.network)
        }

        // Set before the login check, so it is refreshed or cleared even when login is refused.
        pairCode = if (link.pair) CabinetApi.queryParam(link.url, "pair") else null

        if (!link.login) {
            return Auto(reason = link.reason ?: "unknown", bot = link.bot)
        }
        val code = CabinetApi.queryParam(link.url, "app")
            ?: return Auto(reason = "unknown", bot = link.bot)

        return try {
            val session = api.decode(
                CabinetState.serializer(),
                api.post("/api/web/app/login", jsonOf("code" to code)),
            )
            // A login reply without auth is reported as stale; on success a second request loads
            // the full state.
            if (session.auth) Auto(state = fetchState())
            else Auto(reason = "stale", bot = link.bot)
        } catch (e: CabinetException) {
            Auto(reason = if (e.network) null else e.message, bot = link.bot, network = e.network)
        }
    }

}
