/*
 * Turns a cabinet refusal into a FreezeResult.Refused and builds the banner's rule lines from a
 * FreezeState. refused reads an optional "url" from the exception body and keeps it only if
 * several checks pass. rules picks a day count and passes it, with the budget figures, into
 * translated strings with plural forms. The object holds no state, so its calls need no particular
 * order.
 */
package app.ghostly.core.account

import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import kotlinx.serialization.json.JsonPrimitive

/**
 * Общее для клиента по заморозке: разбор отказа заморозки в [FreezeResult] и список правил для баннера экрана.
 */
object Freeze {
    const val STATUS = "status"
    const val FREEZE = "freeze"
    const val UNFREEZE = "unfreeze"

    /**
     * Коды отказа, после которых ответить в приложении нельзя, а надо увести на сайт: владелец не
     * тот или узнать устройство приложение не сумело.
     */
    private val GO_TO_SITE = setOf("not_owner_device", "no_device_id")

    /**
     * Отказ для показа в приложении. Адрес из ответа берётся только для кодов [GO_TO_SITE],
     * только по https и только на нашем домене, иначе его нет.
     */
    fun refused(e: CabinetException): FreezeResult.Refused {
        // The url becomes null if it is not a JSON primitive, the code is outside GO_TO_SITE, the
        // scheme is not https, or the domain is not ours.
        val url = e.body?.get("url")
            ?.let { (it as? JsonPrimitive)?.content }
            ?.takeIf { e.code in GO_TO_SITE && it.startsWith("https://") && GhostlyDomains.isOurs(it) }
        // A null exception message becomes an empty string.
        return FreezeResult.Refused(e.message.orEmpty(), url)
    }

    /** «Что такое пауза» плоским списком для баннера. Срок берётся из [FreezeState.nextDays], а если он не задан — из [FreezeState.freezeDays]. */
    fun rules(s: FreezeState): List<String> {
        // A zero or negative nextDays falls back to freezeDays, so nextDays 0 with freezeDays 7
        // gives 7.
        val days = s.nextDays.takeIf { it > 0 } ?: s.freezeDays
        return listOf(
            tr("Заморозка длится {0} {1} и снимется сама", days, L10n.plural(days.toLong(), "день", "дня", "дней")),
            tr("Пока подписка заморожена, VPN не работает ни на одном устройстве, а её срок стоит на месте"),
            tr("Разморозить можно в любой момент: неиспользованные дни вернутся в запас. После окончания можно заморозить снова"),
            tr("Всего до {0} дней заморозки за оплаченный срок, осталось {1}", s.budgetDays, s.budgetLeftDays),
        )
    }
}
