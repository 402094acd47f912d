/*
 * Drives sign-in for the cabinet screen, keeping the UI state, the name of the request in flight
 * and a pending two-factor ticket in state flows. Subscription sign-in runs as a job in the given
 * scope and reports refusal through the signed-out card and a toast. A password login may store a
 * ticket instead of signing in, and totp then uses it, so totp only works after such a login.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Everything the lifeline screen wants: state and the buttons an expired lifeline must have.
 */
class Cabinet(
    private val scope: CoroutineScope,
    val api: CabinetApi,
    /** The app's own subscription link — the bridge to the web cabinet, used for automatic sign-in. */
    private val ghostlySub: () -> String?,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
) {
    /**
     * Starts signed out with no anonymous state, reason or bot value until a sign-in replaces it.
     */
    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.SignedOut(null, null, null))

    /** Which request is in flight. */
    private val _busy = MutableStateFlow<String?>(null)

    /** Ticket of a pending code step, if any. */
    private val _ticket = MutableStateFlow<String?>(null)

    // ---- sign-in ----

    /**
     * Signs in with the app's own subscription. On refusal the signed-out card keeps the known
     * (or freshly fetched) anonymous state and shows the reason.
     */
    fun signInWithSubscription(): Job = scope.launch {
        // Without a subscription link the job ends before touching the busy marker or the UI.
        val sub = ghostlySub() ?: return@launch
        _busy.value = "auto"
        try {
            api.autoSignIn = true
            val auto = autoSignIn(sub)
            val state = auto.state
            if (state != null) {
                show(state)
                haptic(Haptic.SUCCESS)
            } else {
                // Keeps the anonymous state already on the signed-out card and fetches it only
                // when there is none; a failed fetch leaves it null instead of aborting.
                val anon = (_ui.value as? CabinetUi.SignedOut)?.anon
                    ?: runCatching { fetchState() }.getOrNull()
                _ui.value = CabinetUi.SignedOut(anon, auto.why, auto.bot)
                toast(reasonText(auto.why, auto.bot) ?: tr("Не получилось войти автоматически"))
            }
        } finally {
            // Cleared in finally, so a sign-in that throws still releases the "auto" marker.
            _busy.value = null
        }
    }

    /** Password — the first step. With 2FA the server answers with a ticket for the code step instead. */
    suspend fun login(login: String, password: String) = background("login") {
        val r = api.post(
            "/api/web/login",
            jsonOf("login" to login.trim(), "password" to password),
        )
        // Only an explicit true asks for the code step; false or a missing flag goes straight to
        // signedIn.
        if (bool(r, "need_totp") == true) _ticket.value = string(r, "ticket")
        else signedIn()
    }

    /** The second step: the code together with the ticket from the first. */
    suspend fun totp(code: String) = background("login") {
        // With no ticket from login, or after cancelTicket, the code step fails and asks the user
        // to start over.
        val ticket = _ticket.value
            ?: throw CabinetException(tr("Начните вход заново"))
        api.post(
            "/api/web/login/totp",
            jsonOf("ticket" to ticket, "code" to code.trim()),
        )
        // Reached only if the post returned, so a failed code keeps the ticket for another try.
        _ticket.value = null
        signedIn()
    }

    /** Steps back from the code step. */
    fun cancelTicket() {
        _ticket.value = null
    }

    /**
     * Registration always sends consent as true and, like the code step, ignores the response
     * body.
     */
    suspend fun register(login: String, password: String) = background("login") {
        api.post(
            "/api/web/register",
            jsonOf("login" to login.trim(), "password" to password, "consent" to true),
        )
        signedIn()
    }
}
