/*
 * Runs a freeze operation for a subscription and turns either the server answer or a
 * CabinetException into a FreezeResult.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr

/**
 * Запрос и разбор [freeze]. `status` только читает состояние; остальные
 * операции меняют его, дают тактильный отклик и обновляют подписку.
 */
internal suspend fun Cabinet.freezeRequest(op: String, subId: String): FreezeResult {
    val mutates = op != "status"
    return try {
        val answer =
            api.decode(FreezeAnswer.serializer(), api.post("/sub/$subId/freeze", jsonOf("op" to op), !mutates, true))
        // An answer without a freeze state counts as a refusal with no state attached.
        val state = answer.freeze ?: return FreezeResult.Refused(tr("Сервер не ответил — попробуйте ещё раз"), null)
        if (mutates) {
            haptic(Haptic.SUCCESS)
            // After a change the subscription is fetched again, and the whole cabinet is reloaded
            // only if it is already Ready.
            refreshSub(subId)
            if (_ui.value is CabinetUi.Ready) reload()
        }
        FreezeResult.Done(state, answer.message)
    } catch (e: CabinetException) {
        // A failed status check gives no haptic; only a failed change does.
        if (mutates) haptic(Haptic.ERROR)
        Freeze.refused(e)
    }
}
