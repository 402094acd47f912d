/*
 * Shows a plan picker for the subscription cabinet: it lists plans priced for this user, lets the
 * user pick one, check a promo code and put the account balance towards the cost, then starts
 * checkout. Prices flow from priceOf into the rows, then into base. A promo quote that was
 * accepted replaces base as total, and total is split into fromBalance and toPay, which set the
 * pay button's label and icon. The chosen plan, promo text, quote, balance toggle and last outcome
 * live in remembered state. The busy flow from controller.cabinet disables the pay button while
 * any cabinet operation runs.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.Plan
import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.GhostSwitch
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.pressScale
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.Motion

import kotlin.math.round
import kotlinx.coroutines.launch

/**
 * sub may be null, and then id 0 goes to promo and checkout and bot pricing stays off.
 */
@Composable
private fun PlanPicker(
    controller: GhostlyController,
    st: CabinetState,
    sub: CabinetSub?,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    val c = Ghost.colors
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // bot is true only when a subscription exists and its bot flag is set.
    val bot = sub?.bot == true
    val plans = st.plans
    // The early return runs before any state is remembered, and the later plans.first() depends on
    // the list not being empty.
    if (plans.isEmpty()) {
        Note(tr("Тарифы не загрузились. Обновите кабинет"), Tone.WARN)
        return
    }

    // Цена тарифа для этого пользователя.
    fun priceOf(p: Plan): Int {
        // Bot pricing scales the amount to 30 days with integer division and ignores the discount,
        // e.g. amount 900 for 90 days gives 300. Coercing days to at least 1 avoids division by
        // zero.
        if (bot) return p.amount * 30 / p.days.coerceAtLeast(1)
        // The percentage discount rounds up to a whole rouble, e.g. amount 299 with discount 15
        // gives (25415 + 99) / 100 = 255.
        return if (st.discount > 0) (p.amount * (100 - st.discount) + 99) / 100 else p.amount
    }

    // The start choice is computed once: the current plan if it is paid (amount > 0), else the
    // popular plan, else the first plan.
    var picked by remember {
        mutableStateOf(
            plans.firstOrNull { it.id == sub?.planId && it.amount > 0 }
                ?: plans.firstOrNull { it.id == st.popular }
                ?: plans.first(),
        )
    }
    var promo by remember { mutableStateOf("") }
    var promoOpen by remember { mutableStateOf(false) }
    // first holds the price and second holds an error text, and a null second means the code was
    // accepted.
    var quote by remember { mutableStateOf<Pair<Int, String?>?>(null) }
    // The balance toggle starts on only for a signed-in user with a positive balance.
    var useBalance by remember { mutableStateOf(st.auth && st.balance > 0) }
    var outcome by remember { mutableStateOf<Outcome?>(null) }

    // Самая низкая цена за день среди тарифов.
    val bestMonthly = plans.minOfOrNull { priceOf(it).toDouble() / it.days.coerceAtLeast(1) } ?: 0.0

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (p in plans) {
            val on = p.id == picked.id
            val price = priceOf(p)
            // Цена за 30 дней.
            val perMonth = price * 30.0 / p.days.coerceAtLeast(1)
            val edge by animateColorAsState(
                if (on) c.accent.copy(alpha = 0.7f) else c.hairline, Motion.quick(),
            )
            // One interaction source per row is shared by pressScale and clickable, so the scale
            // effect follows the same presses that select the plan.
            val tapSrc = remember { MutableInteractionSource() }
            Row(
                Modifier
                    .fillMaxWidth()
                    .pressScale(tapSrc, 0.98f)
                    .clip(RoundedCornerShape(Radius.tile))
                    .background(if (on) c.accent.copy(alpha = 0.12f) else c.surface2)
                    .border(1.dp, edge, RoundedCornerShape(Radius.tile))
                    .hoverSound()
                    .clickable(tapSrc, null) {
                        // Clearing quote and outcome is needed because a quote was computed for
                        // the plan id that was picked before.
                        picked = p
                        quote = null
                        outcome = null
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.title, style = MaterialTheme.typography.titleMedium)
                        if (p.id == st.popular) {
                            Spacer(Modifier.width(8.dp))
                            Chip(tr("популярный"), Tone.ACCENT)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    // Plans of 60 days or more show a monthly equivalent, e.g. 2700 for 90 days
                    // shows 900. Shorter plans show their length with the Russian plural form.
                    Text(
                        if (p.days >= 60)
                            tr("{0} в месяц", rub(round(perMonth)))
                        else
                            tr("{0} {1}", p.days, Format.plural(p.days, "день", "дня", "дней")),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        rub(price),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum",
                        ),
                    )
                    when {
                        // A crossed-out full amount appears whenever discount or bot scaling
                        // lowered the price. Only without one can a 60+ day plan get the
                        // best-value label, if its daily price is within 2% of the lowest, e.g.
                        // best 10.0 per day lets 10.15 qualify.
                        price < p.amount -> Text(
                            rub(p.amount),
                            style = MaterialTheme.typography.bodySmall.copy(
                                textDecoration = TextDecoration.LineThrough,
                            ),
                        )
                        p.days >= 60 && perMonth / 30 < bestMonthly * 1.02 && bestMonthly > 0.0 ->
                            Text(
                                tr("выгоднее всего"), color = c.ok,
                                style = MaterialTheme.typography.labelSmall,
                            )
                    }
                }
            }
        }
    }

    val base = priceOf(picked)
    // A rejected quote still stores base as first, but only a quote with a null error replaces
    // base.
    val total = quote?.let { q -> if (q.second == null) q.first else base } ?: base
    // Balance is used only when the toggle is on, the user is signed in, the balance is positive
    // and a bot subscription is not combined with a promo code.
    val canPayBalance = useBalance && st.auth && st.balance > 0 && !(bot && promo.isNotBlank())
    // E.g. total 500 and balance 320.5 give fromBalance 320.5 and toPay 179.5, while a balance of
    // 800 gives toPay 0.
    val fromBalance = if (canPayBalance) minOf(st.balance, total.toDouble()) else 0.0
    val toPay = (total - fromBalance).coerceAtLeast(0.0)

    Spacer(Modifier.height(14.dp))
    if (!promoOpen) {
        Text(
            tr("У меня есть промокод"), color = c.accent,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .hoverSound()
                .clickable { promoOpen = true }
                .padding(6.dp),
        )
    } else {
        Row(verticalAlignment = Alignment.Bottom) {
            Field(
                promo,
                {
                    // Editing the code drops the quote, so a price checked for other text is never
                    // shown.
                    promo = it
                    quote = null
                },
                tr("Промокод"),
                Modifier.weight(1f),
                hint = quote?.second,
                imeAction = ImeAction.Done,
                onImeAction = {
                    scope.launch {
                        // The check sends the trimmed code with the subscription id, or 0, and the
                        // picked plan id. A positive ok is the new price, and otherwise the server
                        // text, or a fallback, becomes the field hint.
                        val q = controller.cabinet.promo(sub?.id ?: 0, promo.trim(), picked.id)
                        if (q.ok > 0) quote = q.ok to null
                        else quote = base to q.no.ifBlank { tr("Такой промокод не сработал") }
                    }
                },
            )
            Spacer(Modifier.width(10.dp))
            // This sends the same request as the keyboard Done action. When an error hint shows
            // under the field, the bottom padding lifts the button level with the input.
            SoftButton(tr("Применить"), {
                scope.launch {
                    val q = controller.cabinet.promo(sub?.id ?: 0, promo.trim(), picked.id)
                    if (q.ok > 0) quote = q.ok to null
                    else quote = base to q.no.ifBlank { tr("Такой промокод не сработал") }
                }
            }, Modifier.padding(bottom = if (quote?.second != null) 24.dp else 0.dp))
        }
        // The discount line appears only for an accepted quote that is lower than base.
        quote?.let { q ->
            if (q.second == null && q.first < base) {
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("Скидка {0}", rub(base - q.first)), color = c.ok,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }

    // Tapping the row flips useBalance, but the switch shows canPayBalance, so it stays off for a
    // bot subscription with a promo code even while the toggle is on.
    if (st.auth && st.balance > 0) {
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.tile))
                .background(c.surface2)
                .hoverSound()
                .clickable { useBalance = !useBalance }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(tr("Списать с баланса"), style = MaterialTheme.typography.titleSmall)
                Text(
                    if (bot && promo.isNotBlank())
                        tr("В боте баланс не сочетается с промокодом")
                    else
                        tr("На балансе {0}", rub(st.balance)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            GhostSwitch(canPayBalance)
        }
    }

    Spacer(Modifier.height(16.dp))
    // The busy check comes first, so the label reads as creating an order while checkout runs,
    // whatever the amounts.
    val label = when {
        busy == "checkout" -> tr("Создаю заказ…")
        toPay <= 0 -> tr("Оплатить балансом {0}", rub(total))
        else -> tr("Оплатить {0}", rub(toPay))
    }
    AccentButton(
        label,
        {
            // The haptic fires at once, before the checkout coroutine starts.
            controller.haptic(Haptic.HEAVY)
            scope.launch {
                // Checkout gets the trimmed promo and canPayBalance rather than the raw toggle.
                // The sheet closes only when result.ok is true, and otherwise the outcome stays
                // for OutcomeNote.
                val result = controller.cabinet.checkout(sub?.id ?: 0, picked.id, promo.trim(), canPayBalance)
                outcome = result
                if (result.ok) onClose()
            }
        },
        Modifier.fillMaxWidth(),
        icon = if (toPay <= 0) Icons.Rounded.AccountBalanceWallet else Icons.Rounded.CreditCard,
        enabled = busy == null,
    )
    // The note about card or SBP payment in the browser appears only when an amount remains beyond
    // the balance.
    if (toPay > 0) {
        Spacer(Modifier.height(8.dp))
        Text(
            tr(
                "Карта или СБП. Страница оплаты откроется в браузере, потом возвращайтесь сюда",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // OutcomeNote gets a callback that opens the Topup sheet through onOpen.
    OutcomeNote(outcome) { onOpen(CabSheet.Topup) }
}
