/*
 * The account cabinet's sheets: the host that shows one as a dialog or a bottom sheet, the shared
 * pieces (state, outcome note, balance line, sheet head, device row) and one sheet per CabSheet.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetApi
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.CabinetUi
import app.ghostly.core.account.Device
import app.ghostly.core.account.HistoryItem
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.Plan
import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.ChoiceRow
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.GhostSwitch
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.Segmented
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Stepper
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.pressScale
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.GhostColors
import app.ghostly.ui.theme.Motion
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Picks the cabinet sheet for the given CabSheet value and hosts it either in a centred
 * dialog card or in a modal bottom sheet, depending on the wide flag. Every sheet shares the same
 * controller and onClose callback, so a dismissal from the scrim, back press or a close button all
 * go through onClose. Sheets that get onOpen can ask the caller to switch to another sheet.
 * SheetHead gives the sheets a shared title row with its own close button.
 */

// Shows the cabinet sheet as a dialog on wide layouts and as a modal bottom sheet otherwise.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CabinetSheetHost(
    controller: GhostlyController,
    sheet: CabSheet,
    wide: Boolean,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    val c = Ghost.colors
    // The sheet body is built once as a ColumnScope lambda so both containers below render the
    // same content inside their own Column.
    val content: @Composable ColumnScope.() -> Unit = {
        CabinetSheetContent(sheet, controller, onOpen, onClose)
    }
    if (wide) {
        Dialog(onDismissRequest = onClose) {
            // Because widthIn comes before padding, the 720dp width cap includes the 28dp padding
            // on each side, leaving at most 664dp for the card itself.
            Card(
                colors = CardDefaults.cardColors(containerColor = c.surface1),
                shape = RoundedCornerShape(30.dp),
                border = BorderStroke(1.dp, c.line),
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .padding(28.dp)
                    .heightIn(max = 760.dp),
            ) {
                // Long sheets (plans, devices, history) scroll inside the 760dp cap.
                Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(22.dp)) { content() }
            }
        }
    } else {
        // With skipPartiallyExpanded set to true, the sheet opens straight to its full height and
        // has no half-open resting state.
        ModalBottomSheet(
            onDismissRequest = onClose,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = c.surface1,
            scrimColor = Color.Black.copy(alpha = 0.6f),
        ) {
            // heightIn comes before verticalScroll, so the scroll area is bounded at 820dp and
            // longer content scrolls within it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 820.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 6.dp),
            ) { content() }
        }
    }
}

// Sheet header with title, optional subtitle and a close button.
@Composable
private fun SheetHead(title: String, subtitle: String?, onClose: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            // When the subtitle is null, its 4dp spacer is left out as well, so a title-only
            // header has no extra gap.
            if (subtitle != null) {
                Spacer(Modifier.height(4.dp))
                Text(subtitle, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.width(10.dp))
        // The close bubble calls the same onClose that the host passes in for dismissal.
        IconBubble(Icons.Rounded.Close, onClose, size = 38.dp)
    }
}

/*
 * Shared pieces for cabinet sheets: reading the cabinet state from the controller, showing a
 * failed outcome with an optional top-up button, and a balance row that warns when a cost exceeds
 * the balance.
 */

/** Текущее состояние кабинета; null — если невход. */
@Composable
private fun cabState(c: GhostlyController): CabinetState? {
    // Collected as Compose state, so every emission of the cabinet UI flow recomposes callers.
    val u by c.cabinet.ui.collectAsState()
    // Ready yields its state, SignedOut its anon state, and any other variant yields null.
    return (u as? CabinetUi.Ready)?.state ?: (u as? CabinetUi.SignedOut)?.anon
}

/** Подпись результата (неуспех) с подсказкой к пополнению для «мало средств». */
@Composable
private fun OutcomeNote(out: Outcome?, onTopup: (() -> Unit)?) {
    // Nothing is drawn for a missing or successful outcome.
    out ?: return
    if (out.ok) return
    Spacer(Modifier.height(12.dp))
    Note(out.message ?: tr("Не получилось"), Tone.BAD)
    // The top-up button appears only for the "funds" failure code and only when a handler is
    // supplied.
    if (out.code == "funds" && onTopup != null) {
        Spacer(Modifier.height(10.dp))
        SoftButton(tr("Пополнить баланс"), onTopup, Modifier.fillMaxWidth(),
            Icons.Rounded.AccountBalanceWallet, Ghost.colors.accent)
    }
}

/** Строка баланса; показывает нехватку, если [cost] больше баланса. */
@Composable
private fun BalanceLine(st: CabinetState, cost: Int) {
    val c = Ghost.colors
    // For example, cost 300 and balance 250 give 50, which triggers the warning; a balance at or
    // above the cost gives zero or less and hides it.
    val short = cost - st.balance
    Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted balance text fills the row, pushing the shortfall to the right edge.
        Text(tr("На балансе {0}", rub(st.balance)),
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (short > 0.0001)
            Text(tr("не хватает {0}", rub(short)), style = MaterialTheme.typography.labelMedium,
                color = c.warn)
    }
}

/** Сообщает о неуспехе действия, чей результат не показывается в листе (устройства, сессии). */
internal fun GhostlyController.toastFailure(out: Outcome) {
    if (!out.ok) toast(out.message ?: tr("Не получилось"))
}

/*
 * Renders the cabinet sheet for buying a new subscription or renewing an existing one, and
 * switches between a plan picker and extending by days from the balance.
 */

@Composable
private fun RenewSheet(
    controller: GhostlyController,
    subId: String?,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit
) {
    // Renders nothing until the cabinet state is available.
    val st = cabState(controller) ?: return
    // A null subId, or an id not found among the subs, is treated as a new subscription, which
    // also picks the header texts.
    val sub = subId?.let { id -> st.subs.firstOrNull { it.id == id } }
    // Day extension needs an existing sub, an authorized cabinet and a positive day price, and
    // subs flagged bot also need bridge; a day price of 0 hides the toggle.
    val canDays = sub != null && st.auth && st.prices.day > 0 && (!sub.bot || st.bridge)
    // 0 = plan picker, 1 = extend by days from the balance
    var mode by remember { mutableIntStateOf(0) }

    SheetHead(
        if (sub == null) tr("Новая подписка") else tr("Продлить подписку"),
        if (sub == null) tr("Ссылка придёт сразу после оплаты и сама добавится в приложение") else tr("Дни прибавятся к текущему сроку, ссылка останется той же"),
        onClose,
    )
    if (canDays) {
        Segmented(
            listOf(0 to tr("Тариф"), 1 to tr("По дням с баланса")),
            mode, { mode = it }
        )
        Spacer(Modifier.height(16.dp))
    }
    // ExtendDays always gets a non-null sub, and every other case goes to PlanPicker; a refresh
    // that takes day extension away falls back to the plans.
    if (mode == 1 && sub != null && canDays) {
        ExtendDays(controller, st, sub, onOpen, onClose)
    } else {
        PlanPicker(controller, st, sub, onOpen, onClose)
    }
}

/*
 * Shows a plan picker for the subscription cabinet: it lists plans priced for this user, lets the
 * user pick one, check a promo code and put the account balance towards the cost, then starts
 * checkout. Prices flow from priceOf into the rows, then into base. A promo quote that was
 * accepted replaces base as total, and total is split into fromBalance and toPay, which set the
 * pay button's label and icon. The chosen plan, promo text, quote, balance toggle and last outcome
 * live in remembered state. The busy flow from controller.cabinet disables the pay button while
 * any cabinet operation runs.
 */

/**
 * sub may be null (a new subscription), and then promo and checkout send no sub id and bot pricing
 * stays off.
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
        // Bot pricing is the bot's own price for the plan, if it has one, and ignores the discount.
        if (bot) return st.botState?.prices?.get(p.id)?.amount ?: p.amount
        // The percentage discount rounds up to a whole rouble, e.g. amount 299 with discount 15
        // gives (25415 + 99) / 100 = 255.
        return if (st.discount > 0) (p.amount * (100 - st.discount) + 99) / 100 else p.amount
    }

    // The start choice is computed once: the current plan if it is paid (amount > 0), else the
    // popular plan, else the first plan.
    val pickedState = remember {
        mutableStateOf(
            plans.firstOrNull { it.id == sub?.planId && it.amount > 0 }
                ?: plans.firstOrNull { it.id == st.popular }
                ?: plans.first(),
        )
    }
    var picked by pickedState
    val promoState = remember { mutableStateOf("") }
    var promo by promoState
    var promoOpen by remember { mutableStateOf(false) }
    // first holds the price and second holds an error text, and a null second means the code was
    // accepted.
    val quoteState = remember { mutableStateOf<Pair<Int, String?>?>(null) }
    var quote by quoteState
    // The balance toggle starts on only for a signed-in user with a positive balance.
    var useBalance by remember { mutableStateOf(st.auth && st.balance > 0) }
    val outcomeState = remember { mutableStateOf<Outcome?>(null) }
    var outcome by outcomeState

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
                        // The check sends the code with the subscription and the picked plan. An
                        // accepted code gives the new price, and otherwise the server text becomes
                        // the field hint.
                        PromoQuoteOnDone(controller, sub, base, pickedState, promoState, quoteState).quote()
                    }
                },
            )
            Spacer(Modifier.width(10.dp))
            // This sends the same request as the keyboard Done action. When an error hint shows
            // under the field, the bottom padding lifts the button level with the input.
            SoftButton(tr("Применить"), {
                scope.launch {
                    PromoQuoteOnApply(controller, sub, base, pickedState, promoState, quoteState).quote()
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
                PlanPickerCheckout(controller, sub, canPayBalance, onClose, pickedState, promoState, outcomeState)
                    .checkout()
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

/*
 * Extending a subscription by days from the balance. ExtendDays keeps the chosen day count and the
 * last failure locally. It shows the cost and the balance through BalanceLine, then calls the
 * cabinet extend request in a coroutine when confirmed. On success the cabinet reloads and the
 * sheet closes. On failure the Outcome shows below the button through OutcomeNote, with a way to
 * open the top-up sheet when funds ran out.
 */

@Composable
private fun ExtendDays(
    controller: GhostlyController,
    st: CabinetState,
    sub: CabinetSub,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // busy holds the name of the cabinet action in progress, or null when none is running; it
    // drives both the button label and whether the button is enabled.
    val busy by controller.cabinet.busy.collectAsState()
    // Starts at 7 days, which matches one of the preset chips.
    val daysState = remember { mutableIntStateOf(7) }
    var days by daysState
    val outcomeState = remember { mutableStateOf<Outcome?>(null) }
    var outcome by outcomeState
    // Recomputed on every recomposition: for example, 7 days at a day price of 10 gives 70.
    val cost = days * st.prices.day

    Text(tr("{0} за день, сколько угодно дней", st.prices.day.rub()), style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(12.dp))
    // The stepper (1 to 365) and the presets both reset outcome, so an old error disappears once
    // the choice changes.
    Stepper(days, 1, 365, { days = it; outcome = null }, labelFor = { "$it" })
    Spacer(Modifier.height(10.dp))
    ChoiceRow(
        listOf(3 to tr("3 дня"), 7 to tr("7 дней"), 14 to tr("14 дней"), 30 to tr("30 дней")),
        days, { days = it; outcome = null },
    )
    BalanceLine(st, cost)
    Spacer(Modifier.height(16.dp))
    AccentButton(
        text = if (busy == "extend") tr("Продлеваю…") else tr("Продлить за {0}", cost.rub()),
        enabled = busy == null,
        onClick = {
            // The cabinet reloads before onClose, so the list behind the sheet already shows the
            // new term when the sheet closes.
            scope.launch { extendDaysAction(controller, sub, onClose, daysState, outcomeState) }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // Tapping the top-up button switches the sheet to Topup through onOpen instead of closing it.
    OutcomeNote(outcome) { onOpen(CabSheet.Topup) }
}

/*
 * Compose bottom-sheet content for buying extra traffic gigabytes for a subscription. The sheet
 * looks up the subscription by id in the current cabinet state and draws nothing if either is
 * missing. It reads the controller's busy flag so that only one request runs at a time, and keeps
 * the last outcome so that a money error can offer a jump to the top-up sheet.
 */

// ── Докупка гигабайтов ──

/** Докупка трафика: выбор пула, количество гигабайтов и кнопка покупки. */
@Suppress("LongMethod")
@Composable
private fun GbSheet(
    controller: GhostlyController, subId: String, onOpen: (CabSheet) -> Unit, onClose: () -> Unit,
) {
    val state = cabState(controller) ?: return
    val sub = state.subs.firstOrNull { it.id == subId } ?: return
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // Only pools with top-up room left are offered; if every pool has topupLeft 0, the warning
    // below replaces the whole form.
    val pools = (sub.pools?.all() ?: emptyList()).filter { it.second.topupLeft > 0 }
    SheetHead(
        tr("Докупить трафик"),
        tr("Гигабайты добавятся к текущему периоду"),
        onClose,
    )
    if (pools.isEmpty()) {
        Note(
            tr("В этом периоде докупать больше нельзя: лимит докупки исчерпан. " +
                "Трафик обновится сам в начале нового периода"),
            Tone.WARN,
        )
        return
    }
    val poolId = remember { mutableStateOf(pools.first().first) }
    // If the remembered id is no longer among the pools, the first pool is used, so price and
    // limits always come from an existing pool.
    val pool = (pools.firstOrNull { it.first == poolId.value } ?: pools.first()).second
    // Keyed on the pool id, so switching pools resets the amount to min(5, topupLeft): a pool with
    // 3 GB left starts at 3, and one with 20 starts at 5.
    val gb = remember(poolId.value) { mutableIntStateOf(minOf(5, pool.topupLeft)) }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    if (pools.size > 1) {
        Segmented(
            options = pools.map { it.first to it.second.title },
            selected = poolId.value,
            onSelect = { poolId.value = it; outcome.value = null },
        )
        Spacer(Modifier.height(14.dp))
    }
    Text(
        tr("{0} за 1 ГБ · можно ещё {1} ГБ", pool.price.rub(), pool.topupLeft),
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(12.dp))
    Stepper(
        value = gb.intValue,
        min = 1,
        max = pool.topupLeft,
        onChange = { gb.intValue = it; outcome.value = null },
    )
    // Price per gigabyte times amount, e.g. 5 GB at 90 gives 450, which is shown as the spend and
    // subtracted in the balance line.
    val cost = gb.intValue * pool.price
    BalanceLine(state, cost)
    Spacer(Modifier.height(16.dp))
    val label = if (busy == "gb") tr("Покупаю…") else tr("Купить за {0}", cost.rub())
    AccentButton(
        text = label,
        onClick = {
            // The outcome is stored before closing, so a failed purchase leaves its error visible
            // under the button.
            scope.launch { purchaseGb(controller, sub, onClose, poolId, gb, outcome) }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = busy == null,
    )
    OutcomeNote(outcome.value) { onOpen(CabSheet.Topup) }
}

/*
 * Renders a sheet for buying extra devices on one subscription, reading cabinet state and the
 * cabinet busy flag from the controller. The buy runs in a coroutine. On success the cabinet
 * reloads and the sheet closes. On failure it stores an Outcome that OutcomeNote shows, with a route
 * to the top-up sheet through onOpen.
 */

// Shows the extra-devices sheet: a stepper up to the plan's remaining room, priced per device.
// With no room left it only shows a warning.
@Composable
private fun MoreDevicesSheet(controller: GhostlyController, subId: String, onOpen: (CabSheet) -> Unit, onClose: () -> Unit) {
    val st = cabState(controller) ?: return
    // Draws nothing when the cabinet state or the subscription with this id is missing.
    val sub = st.subs.firstOrNull { it.id == subId } ?: return
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // Clamped so an over-limit plan gives 0, not a negative count: devicesMax 5 and devices 3 give
    // room 2, while devices 6 gives 0.
    val room = (st.prices.devicesMax - sub.devices).coerceAtLeast(0)
    SheetHead(tr("Ещё устройства"),
        tr("Сейчас можно подключить {0}. Докупка разовая, на весь срок подписки", sub.devices), onClose)
    if (room <= 0) {
        Note(tr("Уже максимум: {0} устройств", st.prices.devicesMax), Tone.WARN)
        return
    }
    val nState = remember { mutableIntStateOf(1) }
    var n by nState
    val outcomeState = remember { mutableStateOf<Outcome?>(null) }
    var outcome by outcomeState
    // Changing the count clears any earlier failure, so a stale error never sits beside a new
    // price.
    Stepper(value = n, min = 1, max = room, onChange = { n = it; outcome = null },
        labelFor = { tr("{0} {1}", it, Format.plural(it, "устройство", "устройства", "устройств")) })
    // For example, 3 devices at a device price of 150 cost 450.
    val cost = n * st.prices.device
    BalanceLine(st, cost)
    Spacer(Modifier.height(16.dp))
    AccentButton(if (busy == "devices") tr("Покупаю…") else tr("Добавить за {0}", rub(cost)),
        onClick = {
            scope.launch { buyMoreDevices(controller, sub, onClose, nState, outcomeState) }
        }, modifier = Modifier.fillMaxWidth(), enabled = busy == null)
    OutcomeNote(outcome, onTopup = { onOpen(CabSheet.Topup) })
}

/*
 * Renders the device-management sheet for one subscription, where active devices can be
 * disconnected and blocked devices can be allowed again. The subscription is looked up by id in
 * the state from cabState, and the cabinet's busy flow disables the action buttons while a request
 * runs. Disabling or banning takes two taps, tracked by a single remembered device id and action,
 * while allowing a device takes one. Each action launches the cabinet's device call in a
 * composition-scoped coroutine. The sheet itself does not change the lists; it shows whatever the
 * next state holds.
 */

/** Лист устройств одной подписки: подключённые и запрещённые устройства. */
@Composable
private fun DevicesSheet(controller: GhostlyController, subId: String, onClose: () -> Unit) {
    // If there is no cabinet state, or subId is not in st.subs, the sheet returns early and draws
    // nothing.
    val st = cabState(controller) ?: return
    val sub = st.subs.firstOrNull { it.id == subId } ?: return
    val c = Ghost.colors
    val busy = controller.cabinet.busy.collectAsState()
    val scope = rememberCoroutineScope()
    // id устройства и действие («remove»/«ban»), которое ждёт подтверждения
    val confirm = remember { mutableStateOf<Pair<String, String>?>(null) }
    val me = controller.cabinet.deviceId
    SheetHead(
        tr("Устройства"),
        if (sub.devices > 0) {
            // Only active hw entries are counted. For example, three entries with two active and a
            // limit of 5 show 2 of 5. A devices value of zero or less shows the no-limit text.
            tr("Подключено {0} из {1}", sub.hw.count { it.active }, sub.devices)
        } else {
            tr("Без лимита устройств")
        },
        onClose,
    )
    // This note depends only on hw, so blocked devices may still be listed below it.
    if (sub.hw.isEmpty()) {
        Note(tr("Пока ни одно устройство не загружало подписку. Устройство появится здесь после первого обновления подписки в приложении"))
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        sub.hw.forEach { d ->
            // Because confirm holds a single id, at most one row shows the confirm pair. Tapping
            // another row's button moves the confirmation to that row.
            DeviceRow(d, d.id == me) { deviceActions(d, confirm, scope, controller, sub, busy, c) }
        }
    }
    // The blocked section appears only when hwb is non-empty. Allowing a device needs no
    // confirmation.
    if (sub.hwb.isNotEmpty()) {
        Spacer(Modifier.height(18.dp))
        Text(tr("Запрещённые"), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            sub.hwb.forEach { d ->
                DeviceRow(d, d.id == me) { BannedDeviceActions(d, scope, controller, sub, busy) }
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // This footnote is shown whatever the device lists contain, even when both are empty.
    Text(
        tr("После отключения у подписки меняется ключ: остальные устройства получат новый при следующем обновлении, обычно в течение часа"),
        style = MaterialTheme.typography.bodySmall,
    )
}

/*
 * Renders one account device as a rounded, bordered tile. DeviceRow reads only the Device fields
 * model, os, ago and active, plus the caller's mine flag. The mine flag drives both the accent
 * border and the chip, while active drives the icon tint and a stale-device note. The caller
 * supplies the actions content, which is laid out below the header in the same column, so it
 * shares the tile's padding and background.
 */

// One device entry: icon, name with an optional "this device" chip, a subtitle line and an actions slot below.
@Composable
private fun DeviceRow(d: Device, mine: Boolean, actions: @Composable ColumnScope.() -> Unit) {
    // The same RoundedCornerShape is used for clip and border so the outline follows the clipped
    // background; the viewer's own device gets the accent at 40% alpha and every other device gets
    // the hairline colour.
    Ghost.colors.let { c ->
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.tile))
                .background(c.surface2)
                .border(
                    1.dp,
                    if (mine) c.accent.copy(alpha = 0.40f) else c.hairline,
                    RoundedCornerShape(Radius.tile),
                )
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.surface3),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description is null, which treats the icon as decorative since
                    // the name text beside it carries the meaning.
                    Icon(
                        Icons.Rounded.Devices,
                        null,
                        Modifier.size(20.dp),
                        tint = if (d.active) c.accent else c.ink3,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives this column all the width left after the 38dp box and the 12dp
                // spacer, so long text ellipsizes instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank model falls back to a translated generic label, and its own
                        // weight leaves room for the chip when mine is true.
                        Text(
                            d.model.ifBlank { tr("Устройство") },
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (mine) {
                            Spacer(Modifier.width(8.dp))
                            Chip(tr("это устройство"), Tone.ACCENT)
                        }
                    }
                    // Only non-blank os and ago values are kept, and inactive devices get an extra
                    // note; for example, os "Android", a null ago and active false give "Android ·
                    // " followed by the note. If every part is missing, the Text still renders
                    // with an empty string.
                    val meta = listOfNotNull(
                        d.os?.takeIf { it.isNotBlank() },
                        d.ago?.takeIf { it.isNotBlank() },
                        if (!d.active) tr("давно не заходило") else null,
                    ).joinToString(" · ")
                    Text(
                        meta,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The actions run in the tile's ColumnScope right after the header row with no spacer,
            // so the caller sets any gap.
            actions()
        }
    }
}

/*
 * Shows a sheet for topping up the balance. The amount field and the preset choices share one text
 * state. A digit-only amount is parsed from that text and checked against the cabinet's top-up
 * bounds. Both ways of editing pass the outcome state to their helpers. The button launches
 * TopupSubmit in a coroutine tied to this composition, and the latest outcome is shown at the
 * bottom.
 */

@Composable
private fun TopupSheet(controller: GhostlyController, onClose: () -> Unit) {
    // If cabState yields null, the sheet emits nothing at all, not even its header.
    val state = cabState(controller) ?: return
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // The amount is held as text, so empty or partial input survives recomposition.
    val amountText = remember { mutableStateOf("300") }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    // Only digits count, at most six of them; anything unparsable is treated as zero.
    val amount = amountText.value.filter { it.isDigit() }.take(6).toIntOrNull() ?: 0
    // The bounds are inclusive. Empty text gives 0, which disables the button, but the field shows
    // no error because that check also requires non-empty text.
    val inRange = amount in state.topup.min..state.topup.max

    SheetHead(
        tr("Пополнить баланс"),
        tr("С баланса можно продлевать подписку, докупать трафик и устройства"),
        onClose,
    )
    // The field error appears only for non-empty text outside the bounds.
    Field(
        amountText.value,
        { onTopupDigitsChanged(amountText, outcome, it) },
        tr("Сумма, ₽"),
        keyboard = KeyboardType.Number,
        error = if (amountText.value.isNotEmpty() && !inRange) {
            tr("От {0} до {1}", rub(state.topup.min), rub(state.topup.max))
        } else {
            null
        },
        imeAction = ImeAction.Done,
    )
    Spacer(Modifier.height(10.dp))
    ChoiceRow(
        listOf(100 to "100 ₽", 300 to "300 ₽", 500 to "500 ₽", 1000 to "1000 ₽"),
        amount,
    ) { onTopupAmountPicked(amountText, outcome, it) }
    Spacer(Modifier.height(16.dp))
    // The label changes only while busy equals "topup". Any other non-null busy value still
    // disables the button.
    AccentButton(
        if (busy == "topup")
            tr("Создаю платёж…") else tr("Пополнить на {0}", rub(amount)),
        { scope.launch { TopupSubmit(controller, amount, onClose, outcome).submit() } },
        Modifier.fillMaxWidth(),
        Icons.Rounded.CreditCard,
        enabled = inRange && busy == null,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Карта или СБП, страница оплаты откроется в браузере"),
        style = MaterialTheme.typography.bodySmall,
    )
    OutcomeNote(outcome.value, null)
}

/*
 * Renders the cabinet's history sheet from the controller's cabinet state: a header with a close
 * action, then either the history rows or an empty-state note, and then an orders section that
 * appears only when there are orders, each shown with its title, relative time, amount and a
 * status chip.
 */

// Shows the operation history and the orders list.
@Composable
private fun HistorySheet(controller: GhostlyController, onClose: () -> Unit) {
    // When cabState yields null the function returns before drawing anything, so even the header
    // and close action are absent.
    val state = cabState(controller) ?: return
    SheetHead(tr("Операции"), tr("Пополнения, списания и бонусы"), onClose)
    // An empty history swaps the rows for a note, while the orders section below is still checked
    // on its own.
    if (state.history.isEmpty()) {
        Note(tr("Операций пока не было"))
    } else {
        for (item in state.history) {
            HistoryRow(item)
        }
    }
    // The spacer, the heading and all rows are skipped together when there are no orders, so no
    // empty heading is left behind.
    if (state.orders.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Text(tr("Заказы"), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        for (order in state.orders) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column the width left over, which keeps the amount and
                // the chip at the right edge while a long title is cut to one ellipsized line.
                Column(Modifier.weight(1f)) {
                    Text(
                        order.title ?: order.kind,
                        style = MaterialTheme.typography.bodyMedium.copy(color = Ghost.colors.ink),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(order.created.agoText(), style = MaterialTheme.typography.bodySmall)
                }
                Text(order.amount.rub(), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.width(10.dp))
                // "paid" and "provisioning" share one label, and every unlisted status, unknown
                // ones included, falls to the awaiting-payment label. Only "issued" gets OK and
                // only "cancelled" gets NEUTRAL, so all others show WARN.
                Chip(
                    when (order.status) {
                        "issued" -> tr("готово")
                        "paid", "provisioning" -> tr("выдаётся")
                        "cancelled" -> tr("отменён")
                        else -> tr("ждёт оплаты")
                    },
                    when (order.status) {
                        "issued" -> Tone.OK
                        "cancelled" -> Tone.NEUTRAL
                        else -> Tone.WARN
                    }
                )
            }
        }
    }
}

/** Одна операция: что это, когда и сколько (пополнения зелёным, списания красным). */
@Composable
private fun HistoryRow(item: HistoryItem) {
    val c = Ghost.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                item.note ?: item.type,
                style = MaterialTheme.typography.bodyMedium.copy(color = c.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(item.ts.agoText(), style = MaterialTheme.typography.bodySmall)
        }
        Text(
            (if (item.delta > 0) "+" else "") + item.delta.rub(),
            style = MaterialTheme.typography.titleSmall,
            color = if (item.delta >= 0) c.ok else c.bad,
        )
    }
}

/** Сколько прошло с этого момента (мс эпохи): «5 мин назад»; пусто для 0. */
private fun Long.agoText(): String {
    if (this <= 0) return ""
    val min = (Cabinet.now() - this) / 60_000
    return when {
        min < 1 -> tr("только что")
        min < 60 -> tr("{0} мин назад", min)
        min < 24 * 60 -> tr("{0} ч назад", min / 60)
        else -> tr("{0} дн. назад", min / (24 * 60))
    }
}

/*
 * Renders a panel listing where the account is signed in, built from the cabinet state that
 * cabState returns. Each row shows the session's agent name, IP and last-seen time, with a
 * per-session revoke button. A bulk action revokes every other session. Both actions run as
 * coroutines on the controller's cabinet. The cabinet's busy flow marks which revoke is in flight,
 * and fullAccess decides whether the revoke controls or an explanatory note appear.
 */

/* ── Sessions ── */

@Composable
private fun SessionsSheet(controller: GhostlyController, onClose: () -> Unit) {
    // If cabState yields null, the function returns before drawing anything, header included.
    val st = cabState(controller) ?: return
    val scope = rememberCoroutineScope()
    // busy holds a key for the action in progress; each row compares it with "session:<id>" so
    // only that row's button shows an ellipsis.
    val busy = controller.cabinet.busy.collectAsState()
    SheetHead(tr("Сессии"), tr("Где сейчас открыт ваш аккаунт"), onClose)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (s in st.sessions) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile))
                    .background(Ghost.colors.surface2).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(uaName(s.ua), style = MaterialTheme.typography.titleSmall)
                        if (s.current) {
                            Spacer(Modifier.width(8.dp))
                            Chip(tr("эта"), tone = Tone.ACCENT)
                        }
                    }
                    // Blank parts are filtered out before joining, so a missing IP or time leaves
                    // no stray separator; if both are blank the line is empty.
                    Text(
                        listOf(s.ip, s.last.agoText()).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The current session never gets a revoke button, and without fullAccess no row
                // does.
                if (!s.current && st.fullAccess) {
                    val bs = busy.value
                    SoftButton(
                        if (bs == "session:${s.id}") "…" else tr("Завершить"),
                        { scope.launch { SessionRevoke(controller, s).revoke() } },
                    )
                }
            }
        }
    }
    // The bulk button needs full access and at least two sessions.
    if (st.fullAccess && st.sessions.size > 1) {
        Spacer(Modifier.height(14.dp))
        SoftButton(tr("Завершить все, кроме этой"), { scope.launch { SessionRevokeAll(controller).revokeAll() } },
            Modifier.fillMaxWidth(), color = Ghost.colors.bad)
    }
    if (!st.fullAccess) {
        Spacer(Modifier.height(12.dp))
        Note(tr("Завершать сессии можно после обычного входа: через Telegram или по логину"))
    }
}

/*
 * Builds short "browser · OS" labels from User-Agent strings and a sheet for changing the account
 * password. The sheet keeps the three password inputs and the last failed outcome in remembered
 * state. It also reads `controller.cabinet.busy` to lock the button and relabel it while the value
 * is "password". Pressing the button launches `changePassword` in the composition's coroutine
 * scope. Success closes the sheet, and any other outcome is kept for `OutcomeNote`.
 */

/** Кто/что вошёл: «Firefox · Windows» / «Ghostly · Android» из User-Agent.
 *  Для `GhostlyVPN/…` показываем «Ghostly» и ОС из скобок. */
private fun uaName(ua: String): String {
    // Наш клиент: берём ОС из скобок до первой «;».
    if (ua.contains("GhostlyVPN/")) {
        // Example: "GhostlyVPN/1.2 (Android 14; Pixel)" gives "Android 14", so the label is
        // "Ghostly · Android 14". Without a '(' the empty fallback leaves os blank, and the label
        // is just "Ghostly".
        val os = ua.substringAfter('(', "").substringBefore(';').substringBefore(')').trim()
        return "Ghostly" + (if (os.isNotBlank()) " · $os" else "")
    }
    // YaBrowser проверяем раньше Edg/ и Chrome/.
    val browser = when {
        ua.contains("YaBrowser")  -> tr("Яндекс Браузер")
        ua.contains("Edg/")       -> "Edge"
        ua.contains("OPR/") || ua.contains("Opera") -> "Opera"
        ua.contains("Firefox/")   -> "Firefox"
        // The first match wins. Chrome is checked before Safari because Chrome strings also carry
        // "Safari/".
        ua.contains("Chrome/")    -> "Chrome"
        ua.contains("Safari/")    -> "Safari"
        else                      -> tr("Браузер")
    }
    val os: String? = when {
        // iPhone/iPad come before "Mac OS X" because iOS strings say "like Mac OS X". Android
        // comes before Linux because Android strings also contain "Linux".
        ua.contains("iPhone") || ua.contains("iPad") -> "iOS"
        ua.contains("Android") -> "Android"
        ua.contains("Windows") -> "Windows"
        ua.contains("Mac OS X")-> "macOS"
        ua.contains("Linux")   -> "Linux"
        else -> null
    }
    return browser + (if (os != null) " · $os" else "")
}

@Composable
private fun PasswordSheet(controller: GhostlyController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    val old = remember { mutableStateOf("") }
    val neu = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    // An empty repeat field never counts as a mismatch, so no error shows before the user types
    // there.
    val mismatch = again.value.isNotEmpty() && again.value != neu.value
    SheetHead(tr("Сменить пароль"), tr("Остальные сессии завершатся"), onClose)
    // Editing the current or new password clears a shown failure so it doesn't outlive the input
    // it was about.
    Field(old.value, { onPasswordOldChanged(old, outcome, it) }, tr("Текущий пароль"), secret = true)
    Spacer(Modifier.height(12.dp))
    Field(neu.value, { onPasswordNewChanged(neu, outcome, it) }, tr("Новый пароль"),
        secret = true, hint = tr("Не короче 8 символов"))
    Spacer(Modifier.height(12.dp))
    Field(again.value, { onPasswordAgainChanged(again, it) }, tr("Ещё раз"),
        secret = true, error = if (mismatch) tr("Пароли не совпадают") else null,
        imeAction = ImeAction.Done)
    Spacer(Modifier.height(16.dp))
    // The button is enabled only when the current password is non-empty, the new one has at least
    // 8 characters, the repeat equals it and no cabinet operation is busy. For example, "abc12345"
    // with a matching repeat passes.
    AccentButton(
        text = if (busy == "password") tr("Сохраняю…") else tr("Сменить пароль"),
        onClick = {
            // Success closes the sheet; any other outcome stays for OutcomeNote.
            scope.launch { changePassword(controller, onClose, old, neu, outcome) }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = old.value.isNotEmpty() && neu.value.length >= 8
            && again.value == neu.value && busy == null,
    )
    // A null outcome shows nothing, so the note appears only after a non-success result.
    OutcomeNote(outcome.value, null)
}

/*
 * Compose sheet that collects a login and password as local remembered state, along with an error
 * message. It passes them to controller.cabinet.register from a coroutine. The
 * cabinet's busy flow sets both the button label and whether the button is enabled. A null result
 * closes the sheet, and any other returned string is shown as the password field's error.
 */

// Sheet that adds a login and password to the current account.
@Composable
private fun RegisterSheet(controller: GhostlyController, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means idle. The value "login" switches the button to its saving label, and any non-null
    // value disables the button.
    val busy by controller.cabinet.busy.collectAsState()
    val loginState = remember { mutableStateOf("") }
    var login by loginState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    SheetHead(tr("Логин и пароль"), tr("Подписки и баланс останутся здесь, просто появится вход с любого устройства"), onClose)
    // Editing either field clears error, so a failure message disappears as soon as the user types
    // again.
    Field(login, { onRegisterLoginChanged(loginState, errorState, it) }, tr("Логин"), placeholder = tr("латиница, 3–32 символа"))
    Spacer(Modifier.height(12.dp))
    Field(password, { onRegisterPasswordChanged(passwordState, errorState, it) }, tr("Пароль"), error = error,
        hint = tr("Не короче 8 символов"), secret = true, imeAction = ImeAction.Done)
    Spacer(Modifier.height(16.dp))
    // Enabling requires a trimmed login of at least 3 characters and a password of at least 8. For
    // example, " ab " trims to 2 characters and keeps the button disabled.
    AccentButton(
        text = if (busy == "login") tr("Сохраняю…") else tr("Сохранить"),
        onClick = {
            // The cabinet trims the login, the same way the enabled check trims it, and the
            // password is sent exactly as typed.
            scope.launch { RegisterSubmit(controller, onClose, loginState, passwordState, errorState).submit() }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = login.trim().length >= 3 && password.length >= 8 && busy == null,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Сохраняя, вы принимаете оферту и условия сервиса и соглашаетесь на обработку персональных данных"),
        style = MaterialTheme.typography.bodySmall,
    )
}

/*
 * Shows a form for claiming a subscription with a transfer code. The button launches
 * controller.cabinet.claimTransfer in a coroutine and stores the returned Outcome; success closes
 * the sheet, and a failure stays for OutcomeNote under the button.
 */

/** Активация подписки по коду передачи. */
@Composable
private fun ClaimSheet(controller: GhostlyController, onClose: () -> Unit) {
    // Claim suspends, so it runs in this composition-bound scope, which is cancelled when the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the name of the cabinet operation in progress, or null; "claim" changes the button
    // label, and any non-null value disables the button.
    val busy by controller.cabinet.busy.collectAsState()
    val codeState = remember { mutableStateOf("") }
    val code by codeState
    // Null means there is no result to show; each edit resets it so an old result never sits
    // beside new input.
    val outcomeState = remember { mutableStateOf<Outcome?>(null) }
    val outcome by outcomeState

    SheetHead(
        tr("Подписка по коду"),
        tr("Владелец подписки создаёт код передачи в своём кабинете. Код действует сутки"),
        onClose,
    )

    Field(
        value = code,
        onValueChange = { onClaimCodeChanged(codeState, outcomeState, it) },
        placeholder = tr("Код передачи"),
        imeAction = ImeAction.Done,
    )

    Spacer(Modifier.height(16.dp))
    // The button is enabled only with at least six characters and no operation running; a
    // five-character code keeps it disabled.
    AccentButton(
        text =
            if (busy == "claim") tr("Проверяю…")
            else tr("Получить подписку"),
        onClick = {
            scope.launch { claimTransfer(controller, onClose, codeState, outcomeState) }
        },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Rounded.SwapHoriz,
        enabled = code.length >= 6 && busy == null,
    )
    OutcomeNote(outcome, null)
}

/*
 * Lets the user hand a subscription to someone else. It finds the subscription by id in the
 * cabinet state, asks the controller for a transfer link inside a coroutine, and then replaces the
 * create button with a panel showing the code, plus copy and share actions. Three remembered
 * values (link, error, working) decide what is drawn. Nothing in this code sets link back to null,
 * so once a link exists the sheet keeps showing it while it stays composed. The sub.bot flag picks
 * both the explanatory text and the share icon.
 */

/**
 * Sheet that hands a subscription to a new owner: creates a transfer link,
 * then shows its code with copy and share actions.
 */
@Composable
private fun TransferSheet(controller: GhostlyController, subId: String, onClose: () -> Unit) {
    // When cabState yields null the sheet returns before any remembered state is created and draws
    // nothing.
    val state = cabState(controller) ?: return
    // If no subscription has this id, the sheet draws nothing and shows no error.
    val sub = state.subs.firstOrNull { it.id == subId } ?: return
    val scope = rememberCoroutineScope()
    // Null means the create step is shown; a non-null value switches to the code panel.
    val linkState = remember { mutableStateOf<String?>(null) }
    val link by linkState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // While true, this disables the button and changes its label, so a second request cannot start
    // while one is running.
    val workingState = remember { mutableStateOf(false) }
    val working by workingState
    SheetHead(
        tr("Передать подписку"),
        if (sub.bot) tr("Отправьте ссылку новому владельцу: он откроет её в Telegram, и подписка перейдёт к нему") else tr("Новый владелец вводит код в своём кабинете. Код действует сутки"),
        onClose,
    )
    Note(tr("После передачи у подписки сменится ключ: на ваших устройствах она перестанет работать"), Tone.WARN, icon = Icons.Rounded.Info)
    Spacer(Modifier.height(14.dp))
    // Reading the delegated var into a local val allows the smart cast to non-null in the else
    // branch.
    val l = link
    if (l == null) {
        AccentButton(
            if (working) tr("Создаю…") else tr("Создать ссылку передачи"),
            onClick = { onTransferConfirmed(controller, sub, workingState, linkState, errorState, scope) },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.SwapHoriz,
            enabled = !working,
        )
        error?.let {
            Spacer(Modifier.height(10.dp))
            Note(it, Tone.BAD)
        }
    } else {
        // The code is the link's "xfer" query value.
        val code = CabinetApi.queryParam(l, "xfer")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.tile))
                .background(Ghost.colors.surface2)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the extracted code, or the whole link when there is none, in at most two lines
            // with an ellipsis.
            Text(
                code ?: l,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Copies exactly the text shown in the row, then confirms with a toast.
            IconBubble(
                Icons.Rounded.ContentCopy,
                onClick = {
                    controller.platform.copyToClipboard(code ?: l)
                    controller.toast(tr("Скопировано"))
                },
                size = 38.dp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Always shares the full link, not the extracted code.
        SoftButton(
            tr("Поделиться ссылкой"),
            onClick = { controller.platform.share(l) },
            modifier = Modifier.fillMaxWidth(),
            icon = if (sub.bot) Icons.AutoMirrored.Rounded.Send else Icons.Rounded.Share,
        )
    }
}

/*
 * Chooses the body of a cabinet sheet from a CabSheet value. CabinetSheetContent runs inside the
 * ColumnScope that CabinetSheetHost supplies. Each body shares one GhostlyController and closes
 * itself through onClose.
 */

// ---------- sheet content dispatch -------------------------------------------

@Composable
private fun ColumnScope.CabinetSheetContent(
    sheet: CabSheet,
    controller: GhostlyController,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    // Branches using is read subId from the matched variant. The others compare against single
    // values. Only Renew, Gb and MoreDevices receive onOpen, so only they can switch to a
    // different sheet.
    when (sheet) {
        is CabSheet.Renew -> RenewSheet(controller, sheet.subId, onOpen, onClose)
        is CabSheet.Transfer -> TransferSheet(controller, sheet.subId, onClose)
        is CabSheet.Gb -> GbSheet(controller, sheet.subId, onOpen, onClose)
        is CabSheet.MoreDevices -> MoreDevicesSheet(controller, sheet.subId, onOpen, onClose)
        is CabSheet.Devices -> DevicesSheet(controller, sheet.subId, onClose)
        // These sheets take no subscription id, only the controller and the close callback.
        CabSheet.Topup -> TopupSheet(controller, onClose)
        CabSheet.History -> HistorySheet(controller, onClose)
        CabSheet.Sessions -> SessionsSheet(controller, onClose)
        CabSheet.Password -> PasswordSheet(controller, onClose)
        CabSheet.Register -> RegisterSheet(controller, onClose)
        CabSheet.ClaimTransfer -> ClaimSheet(controller, onClose)
    }
}

/*
 * Handlers for the devices sheet's remove or ban confirmation. Each takes the sheet's state holder
 * as a parameter rather than capturing it, and passes the new value to the sheet's setter.
 */

// ===== Active devices sheet: remove / ban confirmation =====

private fun setDeviceConfirm(confirm: MutableState<Pair<String, String>?>, value: Pair<String, String>) {
    confirm.value = value
}

private fun askRemoveDevice(d: Device, confirm: MutableState<Pair<String, String>?>) = setDeviceConfirm(confirm, d.id to "remove")

/**
 * The pending confirmation pairs the device id with the action tag, so whatever reads it must use
 * the same "remove" and "ban" strings.
 */
private fun askBanDevice(d: Device, confirm: MutableState<Pair<String, String>?>) = setDeviceConfirm(confirm, d.id to "ban")

/*
 * Shows the disable and ban controls for one device, switching between two plain buttons and an
 * inline confirmation step. A confirm state holds a device id paired with an action, and busy
 * holds a key for any operation that is still running. The confirm button launches
 * ConfirmDeviceAction in the given scope, passing in the same confirm state.
 */

// Action buttons of one device row in the devices sheet, which ask for confirmation
// before a device is disabled or banned.
@Composable
fun ColumnScope.deviceActions(
    d: Device, confirm: MutableState<Pair<String, String>?>, scope: CoroutineScope,
    controller: GhostlyController, sub: CabinetSub, busy: State<String?>, c: GhostColors,
) {
    // The row is in confirmation only while confirm's first value equals this device's id. With
    // null or any other id, the plain buttons are shown.
    val isConfirming = confirm.value?.first == d.id
    if (isConfirming) {
        // The non-null assertion holds because isConfirming is true only when confirm.value is
        // non-null. Any action other than "ban" gets the disable texts below.
        val action = confirm.value!!.second
        Spacer(Modifier.height(10.dp))
        Text(
            if (action == "ban") tr("Запретить? Устройство потеряет доступ и не вернётся, пока вы его не разрешите")
            else tr("Отключить? Устройство потеряет доступ, но сможет вернуться, если освободится место"),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Setting the state to null sends the row back to the plain buttons on the next
            // recomposition.
            SoftButton(tr("Отмена"), { confirm.value = null }, Modifier.weight(1f))
            // The label turns into an ellipsis while busy equals "device:" plus this id. Because
            // enabled needs busy to be null, any running operation, on this device or another,
            // blocks a second tap.
            AccentButton(
                if (busy.value == "device:${d.id}") "…"
                else if (action == "ban") tr("Запретить") else tr("Отключить"),
                { scope.launch { confirmDeviceAction(controller, sub, d, action, confirm) } },
                Modifier.weight(1f),
                enabled = busy.value == null
            )
        }
    } else {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SoftButton(tr("Отключить"), { askRemoveDevice(d, confirm) }, Modifier.weight(1f), icon = Icons.Rounded.LinkOff)
            SoftButton(tr("Запретить"), { askBanDevice(d, confirm) }, Modifier.weight(1f), icon = Icons.Rounded.Block, iconColor = c.bad)
        }
    }
}

/*
 * Input handlers and a device action row for the cabinet's bottom sheets (devices, top-up,
 * password, claim, register, transfer). Each text handler writes a normalised value into state
 * that the caller owns, and most also clear that sheet's outcome or error, so an old result
 * vanishes once the user edits. The device button and the transfer confirmation start controller
 * requests on a coroutine scope the caller supplies. The transfer path keeps a working flag raised
 * while its request runs, then stores either the link or the error message.
 */

// Actions shown under each row of the devices sheet.
@Composable
private fun ColumnScope.BannedDeviceActions(
	d: Device,
	scope: CoroutineScope,
	ctrl: GhostlyController,
	sub: CabinetSub,
	busy: State<String?>,
) {
	Spacer(Modifier.height(10.dp))
	// an ellipsis replaces the label while this device's request is running
	val label = if (busy.value == "device:${d.id}") "…" else tr("Разрешить")
	// Keyed on scope, ctrl, sub and d, so the lambda is rebuilt only when one of these changes;
	// the trailing Unit makes it return Unit rather than the Job that launch returns.
	val onClick = remember(scope, ctrl, sub, d) {
		{ scope.launch { unbanDevice(ctrl, sub, d) }; Unit }
	}
	SoftButton(label, onClick, Modifier.fillMaxWidth(), Icons.Rounded.CheckCircle)
}

// ─── top-up sheet ────────────────────────────────────────────────────

private fun onTopupDigitsChanged(
	text: MutableState<String>,
	outcome: MutableState<Outcome?>,
	s: String,
) {
	// только цифры
	text.value = s.filter { it.isDigit() }.take(6)
	// For example, typing "1 200" stores "1200", and a seven-digit paste keeps only the first six
	// digits.
	outcome.value = null
}

private fun onTopupAmountPicked(
	text: MutableState<String>,
	outcome: MutableState<Outcome?>,
	a: Int,
) {
	// A picked preset is written directly, without the digit filter or the six-character cap.
	text.value = "$a"
	outcome.value = null
}

// ─── password sheet ──────────────────────────────────────────────────

private fun onPasswordOldChanged(
	oldPassword: MutableState<String>,
	outcome: MutableState<Outcome?>,
	s: String,
) {
	oldPassword.value = s
	outcome.value = null
}

private fun onPasswordNewChanged(
	newPassword: MutableState<String>,
	outcome: MutableState<Outcome?>,
	s: String,
) {
	newPassword.value = s
	outcome.value = null
}

private fun onPasswordAgainChanged(
	againPassword: MutableState<String>,
	s: String,
) {
	// Unlike the old and new password fields, editing the repeat field leaves the outcome in
	// place.
	againPassword.value = s
}

// ─── claim sheet ─────────────────────────────────────────────────────

private fun onClaimCodeChanged(
	claimCode: MutableState<String>,
	claimOutcome: MutableState<Outcome?>,
	s: String,
) {
	// For example, "ab-12 cd" becomes "AB12CD"; isLetterOrDigit also accepts non-Latin letters.
	val cleaned = s.uppercase().filter { it.isLetterOrDigit() }.take(16)
	claimCode.value = cleaned
	claimOutcome.value = null
}

// ─── register sheet ──────────────────────────────────────────────────

private fun onRegisterLoginChanged(
	registerLogin: MutableState<String>,
	registerError: MutableState<String?>,
	s: String,
) {
	// Login is capped at 32 characters; the password field has no cap.
	registerLogin.value = s.take(32)
	registerError.value = null
}

private fun onRegisterPasswordChanged(
	registerPassword: MutableState<String>,
	registerError: MutableState<String?>,
	s: String,
) {
	registerPassword.value = s
	registerError.value = null
}

// ─── transfer sheet ──────────────────────────────────────────────────

private fun onTransferConfirmed(
	ctrl: GhostlyController,
	sub: CabinetSub,
	working: MutableState<Boolean>,
	link: MutableState<String?>,
	error: MutableState<String?>,
	scope: CoroutineScope,
) {
	// Set before launching, so the sheet shows it is busy at once; the finally block clears it
	// whether the request succeeds or throws.
	working.value = true
	scope.launch {
		try {
			// The reply is the link and the error text; a retry's success clears the old error.
			ctrl.cabinet.transfer(sub).let { (l, e) -> link.value = l; error.value = e }
		} catch (e: Exception) {
			// If the exception has no message, error stays null.
			error.value = e.message
		} finally {
			working.value = false
		}
	}
}
