/*
 * Runs a pairing step after sign-in. A stored code goes to the pair endpoint, and the reply's kind
 * decides whether it is confirmed at once or held in _claim until answerClaim returns the owner's
 * answer.
 */
package app.ghostly.core.account

import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class Cabinet(
    private val scope: CoroutineScope,
    /** Доставит сообщение в UI. */
    private val toast: suspend (String) -> Unit,
) {

    val api = CabinetApi()

    private val _claim = MutableStateFlow<PairInfo?>(null)

    private var pairCode: String? = null

    private var claimCode: String? = null

    /**
     * Узнаёт, что за код: `trust` — погасить тихо, `claim` — спросить владельца.
     */
    private suspend fun pairAfterSignIn() {
        val code = pairCode ?: return
        // Cleared before the request, so the code is sent only once even if the call fails.
        pairCode = null
        // A failed request or decode returns quietly and leaves nothing pending.
        val info = runCatching {
            obj(api.post("/api/web/app/pair", jsonOf("code" to code)), "pair")
        }.mapCatching { api.decode(PairInfo.serializer(), it) }.getOrNull() ?: return
        // Any other kind is ignored.
        when (info.kind) {
            "trust" -> runCatching { api.post("/api/web/app/pair", jsonOf("code" to code, "confirm" to true)) }
            "claim" -> { claimCode = code; _claim.value = info }
        }
    }

    /** Да/Нет к чужой подписке: привязать к аккаунту или проигнорировать. */
    fun answerClaim(yes: Boolean): Job = scope.launch {
        val code = claimCode
        // Cleared before checking the answer, so both yes and no dismiss the pending claim.
        _claim.value = null
        claimCode = null
        if (!yes || code == null) return@launch
        runCatching { api.post("/api/web/app/pair", jsonOf("code" to code, "confirm" to true)) }
            .onSuccess { toast(tr("Подписка привязана к аккаунту")); reload() }
            .onFailure { toast(it.message ?: "") }
    }
}
