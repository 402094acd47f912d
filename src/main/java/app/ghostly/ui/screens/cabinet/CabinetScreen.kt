/*
 * The Account tab: the cabinet page. Signed out it offers the sign-in ways (the app's own
 * subscription, login and password with the code step, registration, Telegram with its countdown);
 * signed in it shows the account, the subscription cards, the trial, open orders and rows to the
 * sheets. The payment-wait banner and the pair-claim prompt sit on top. The cabinet's intent (from
 * deep links) opens the matching sheet, which CabinetSheetHost shows.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.CabinetUi
import app.ghostly.core.account.PairInfo
import app.ghostly.core.account.PaymentWait
import app.ghostly.core.account.TelegramWait
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.GlassCard
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.Segmented
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.components.rub
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch

@Composable
fun CabinetScreen(controller: GhostlyController, wide: Boolean, modifier: Modifier = Modifier) {
    val cab = controller.cabinet
    val ui by cab.ui.collectAsState()
    val intent by cab.intent.collectAsState()
    val payment by cab.payment.collectAsState()
    val claim by cab.claim.collectAsState()
    // Holds which sheet is open, or null for none. Account's rows, the deep-link effect below and
    // the sheet host's onOpen set it; the host's onClose clears it. Because it is remembered here,
    // it is lost when CabinetScreen leaves composition.
    var sheet by remember { mutableStateOf<CabSheet?>(null) }
    // Keyed on Unit, so cab.open() runs once each time CabinetScreen enters composition. It does
    // not run again on recomposition.
    LaunchedEffect(Unit) { cab.open() }
    // A deep link's section opens its sheet once the account is shown; other sections only open
    // the page.
    LaunchedEffect(intent, ui) {
        // With no pending intent there is nothing to do. Clearing the intent at the end of this
        // block changes the key, so the effect runs once more and stops here.
        val i = intent ?: return@LaunchedEffect
        // Sections other than "renew" and "topup" need no sheet. They are consumed at once,
        // without waiting for the account to load.
        if (i.section != "renew" && i.section != "topup") {
            cab.consumeIntent()
            return@LaunchedEffect
        }
        // Until ui is Ready, the intent stays pending and the effect returns. Because ui is one of
        // the keys, the effect runs again on each ui change, for example Loading → Ready, and only
        // then opens the sheet. While signed out, the intent simply waits.
        val st = (ui as? CabinetUi.Ready)?.state ?: return@LaunchedEffect
        // For renew, the sheet opens on the requested subscription if it is found, otherwise on
        // the first one. Example: subIds [a, b] with subId "b" gives Renew("b"); subId "z" gives
        // Renew("a"); no subscriptions gives Renew(null).
        sheet = if (i.section == "topup") CabSheet.Topup
        else CabSheet.Renew((st.subs.firstOrNull { it.id == i.subId } ?: st.subs.firstOrNull())?.id)
        cab.consumeIntent()
    }
    // The whole page scrolls as one. The column is capped at 680dp and centred, so wide windows
    // get side margins.
    Box(modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 680.dp).fillMaxWidth()
                .padding(horizontal = if (wide) 32.dp else 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The payment banner and the claim prompt come before the state branch. They therefore
            // show in every ui state, including loading and signed out.
            payment?.let { PaymentBanner(controller, it) }
            claim?.let { ClaimPrompt(controller, it) }
            when (val u = ui) {
                CabinetUi.Idle, CabinetUi.Loading -> Text(tr("Загружаю кабинет…"), color = Ghost.colors.ink3)
                is CabinetUi.Failed -> {
                    Note(u.message, Tone.BAD)
                    // Retry calls cab.refresh(), not cab.open(), which only runs from the effect
                    // above.
                    SoftButton(tr("Повторить"), { cab.refresh() })
                }
                is CabinetUi.SignedOut -> SignIn(controller, u)
                is CabinetUi.Ready -> Account(controller, u.state) { sheet = it }
            }
        }
    }
    // The sheet host is drawn outside the scrolling Box, so it is not scrolled with the page. Its
    // onOpen lets one sheet replace itself with another without closing first.
    sheet?.let { CabinetSheetHost(controller, it, wide, onOpen = { s -> sheet = s }, onClose = { sheet = null }) }
}

/** Заказ ждёт оплаты в браузере. */
@Composable
private fun PaymentBanner(controller: GhostlyController, w: PaymentWait) {
    // Uses the warn glow, unlike the other cards, so the pending payment stands out.
    GlassCard(Modifier.fillMaxWidth(), glow = Ghost.colors.warn) {
        Text(tr("Ждём оплату"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(tr("{0} · {1}", w.title, rub(w.amount)), style = MaterialTheme.typography.bodyMedium)
        // Only the statuses "paid" and "provisioning" switch to the "payment received" text. Any
        // other status, including unknown ones, keeps the browser instruction.
        Text(
            if (w.status == "paid" || w.status == "provisioning") tr("Оплата получена, выдаём…")
            else tr("Страница оплаты открыта в браузере. После оплаты возвращайтесь сюда"),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The open-payment button appears only when the wait carries a url. Without one, the
            // dismiss button takes the whole row through its weight.
            w.url?.let { url -> SoftButton(tr("Открыть оплату"), { controller.platform.openUrl(url) }, Modifier.weight(1f)) }
            SoftButton(tr("Не жду"), { controller.cabinet.forgetPayment() }, Modifier.weight(1f))
        }
    }
}

/** Подписку с другого устройства можно привязать к аккаунту. */
@Composable
private fun ClaimPrompt(controller: GhostlyController, p: PairInfo) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text(tr("Привязать подписку к аккаунту?"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(tr("Подписка «{0}» с устройства {1}", p.plan, p.device), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons answer the same prompt, with true to bind and false to decline.
            AccentButton(tr("Привязать"), { controller.cabinet.answerClaim(true) }, Modifier.weight(1f))
            SoftButton(tr("Не сейчас"), { controller.cabinet.answerClaim(false) }, Modifier.weight(1f))
        }
    }
}

/**
 * Picks one of three blocks. A pending code ticket wins over a Telegram wait, and the plain
 * sign-in options show only when neither is present. Any sign-in reason from Cabinet.reasonText is
 * shown above all three.
 */
@Composable
private fun SignIn(controller: GhostlyController, u: CabinetUi.SignedOut) {
    val cab = controller.cabinet
    val busy by cab.busy.collectAsState()
    val ticket by cab.ticket.collectAsState()
    val tg by cab.telegram.collectAsState()
    GlassCard(Modifier.fillMaxWidth()) {
        Text(tr("Вход в кабинет"), style = MaterialTheme.typography.titleLarge)
        Text(tr("Подписки, оплата и устройства в одном месте"), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        // reasonText may return null. In that case neither the note nor its spacer is drawn.
        Cabinet.reasonText(u.why, u.bot)?.let {
            Note(it, Tone.WARN)
            Spacer(Modifier.height(12.dp))
        }
        // Copies the delegated tg into a local val so the when branch can smart-cast it to
        // non-null.
        val w = tg
        when {
            ticket != null -> TotpStep(controller, busy)
            w != null -> TelegramWaitBlock(controller, w)
            else -> {
                // Signing in by subscription is offered only when the app already holds
                // subscription ids. The button is disabled while any busy action runs, and its
                // label changes only for "auto".
                if (controller.subIdsInApp().isNotEmpty()) {
                    AccentButton(
                        if (busy == "auto") tr("Вхожу…") else tr("Войти по подписке из приложения"),
                        { cab.signInWithSubscription() }, Modifier.fillMaxWidth(), enabled = busy == null,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // This button has no enabled flag, so it stays clickable while busy.
                SoftButton(tr("Войти через Telegram"), { cab.telegram() }, Modifier.fillMaxWidth(), Icons.AutoMirrored.Rounded.Send)
                Spacer(Modifier.height(16.dp))
                PasswordForm(controller, busy)
            }
        }
    }
}

@Composable
private fun PasswordForm(controller: GhostlyController, busy: String?) {
    // login, password and error are passed to submitPasswordForm as state holders, not as values.
    // register, login, password and error are remembered without keys, so they survive
    // recomposition. They reset when PasswordForm leaves composition, for example when SignIn
    // switches to the code step or the Telegram wait.
    val scope = rememberCoroutineScope()
    var register by remember { mutableStateOf(false) }
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Login must be non-blank, but the password only non-empty, so a password of spaces counts as
    // ready.
    val ready = busy == null && login.value.isNotBlank() && password.value.isNotEmpty()
    // submit checks ready itself because the keyboard's Done action calls it directly, bypassing
    // the button's enabled flag.
    val submit = { if (ready) scope.launch { submitPasswordForm(register, controller.cabinet, login, password, error) } }
    // Switching between sign-in and registration clears any shown error, just as each keystroke in
    // the fields does.
    Segmented(listOf(false to tr("Вход"), true to tr("Регистрация")), register, { register = it; error.value = null })
    Spacer(Modifier.height(10.dp))
    Field(login.value, { login.value = it; error.value = null }, tr("Логин"))
    Spacer(Modifier.height(8.dp))
    Field(
        password.value, { password.value = it; error.value = null }, tr("Пароль"),
        error = error.value, secret = true, imeAction = ImeAction.Done, onImeAction = { submit() },
    )
    Spacer(Modifier.height(12.dp))
    AccentButton(
        when {
            // The "signing in" label shows only for busy "login". Other busy values keep the
            // normal label but still disable the button through ready.
            busy == "login" -> tr("Вхожу…")
            register -> tr("Создать аккаунт")
            else -> tr("Войти")
        },
        { submit() }, Modifier.fillMaxWidth(), enabled = ready,
    )
}

/** Второй шаг входа: код двухэтапной защиты. */
@Composable
private fun TotpStep(controller: GhostlyController, busy: String?) {
    val scope = rememberCoroutineScope()
    // The entered code and error reset when the step leaves composition, for example after Back
    // clears the ticket.
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // The same guard as the button's enabled flag is repeated here for the keyboard's Done action.
    val submit = { if (busy == null && code.value.isNotBlank()) scope.launch { submitTotp(controller.cabinet, code, error) } }
    Text(tr("Введите код из приложения-аутентификатора"), style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    Field(
        code.value, { code.value = it; error.value = null }, tr("Код"),
        error = error.value, imeAction = ImeAction.Done, onImeAction = { submit() },
    )
    Spacer(Modifier.height(12.dp))
    AccentButton(if (busy == "login") tr("Проверяю…") else tr("Подтвердить"), { submit() }, Modifier.fillMaxWidth(),
        enabled = busy == null && code.value.isNotBlank())
    Spacer(Modifier.height(8.dp))
    SoftButton(tr("Назад"), { controller.cabinet.cancelTicket() }, Modifier.fillMaxWidth())
}

/** Ждём подтверждения входа в Telegram, пока не выйдет время ссылки. */
@Composable
private fun TelegramWaitBlock(controller: GhostlyController, w: TelegramWait) {
    // Keyed on w, so each new wait restarts the counter from its login ttl. runCountdown gets the
    // state holder to update.
    val left = remember(w) { mutableLongStateOf(w.login.ttl) }
    LaunchedEffect(w) { runCountdown(w, left) }
    val s = left.longValue
    Text(tr("Подтвердите вход в Telegram"), style = MaterialTheme.typography.titleMedium)
    // Shows the remaining seconds as minutes and zero-padded seconds. For example, 125 becomes
    // "2:05" and 9 becomes "0:09".
    Text(tr("Ссылка действует ещё {0}", "%d:%02d".format(s / 60, s % 60)), style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(12.dp))
    SoftButton(tr("Открыть Telegram ещё раз"), { controller.cabinet.openTelegram() }, Modifier.fillMaxWidth(), Icons.AutoMirrored.Rounded.Send)
    Spacer(Modifier.height(8.dp))
    SoftButton(tr("Отмена"), { controller.cabinet.cancelTelegram() }, Modifier.fillMaxWidth())
}

/**
 * Builds the signed-in page in order: account card, subscription cards (or a buy prompt when there
 * are none), the trial card, open orders, and the rows that open sheets. Every sheet is opened
 * through onOpen.
 */
@Composable
private fun Account(controller: GhostlyController, st: CabinetState, onOpen: (CabSheet) -> Unit) {
    val cab = controller.cabinet
    val scope = rememberCoroutineScope()
    val busy by cab.busy.collectAsState()
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(st.account?.login ?: tr("Аккаунт"), style = MaterialTheme.typography.titleLarge)
                Text(tr("На балансе {0}", rub(st.balance)), style = MaterialTheme.typography.bodyMedium)
            }
            // While busy is "logout" the label becomes "…", but the button stays enabled.
            SoftButton(if (busy == "logout") "…" else tr("Выйти"), { cab.logout() })
        }
        Spacer(Modifier.height(10.dp))
        // A linked Telegram username is shown as text. Without one, a button starts linkTelegram
        // in this composable's scope.
        val tgName = st.account?.tg?.username
        if (tgName != null) {
            Text(tr("Telegram: @{0}", tgName), style = MaterialTheme.typography.bodySmall)
        } else {
            SoftButton(tr("Привязать Telegram"), { scope.launch { linkTelegram(controller) } },
                Modifier.fillMaxWidth(), Icons.AutoMirrored.Rounded.Send)
        }
    }
    if (st.subs.isEmpty()) {
        Note(tr("Подписок пока нет"))
        AccentButton(tr("Купить подписку"), { onOpen(CabSheet.Renew(null)) }, Modifier.fillMaxWidth())
    }
    // Follows the app's profiles: "Add to the app" goes once the subscription is imported.
    val profiles by controller.profiles.collectAsState()
    // Keying on profiles means subIdsInApp is called again only when the profiles flow emits, not
    // on every recomposition.
    val inApp = remember(profiles) { controller.subIdsInApp() }
    for (sub in st.subs) SubCard(controller, sub, inApp, onOpen)
    // The trial card appears only when st.trial is set, and its button is disabled while any busy
    // action runs.
    if (st.trial) {
        GlassCard(Modifier.fillMaxWidth()) {
            Text(tr("Пробный период"), style = MaterialTheme.typography.titleMedium)
            Text(tr("Попробуйте бесплатно: подписка сразу добавится в приложение"), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            AccentButton(if (busy == "trial") tr("Включаю…") else tr("Попробовать бесплатно"),
                { scope.launch { subsBlockTrial(controller) } }, Modifier.fillMaxWidth(), enabled = busy == null)
        }
    }
    // Draws nothing when there are no open orders.
    OpenOrders(controller, st, busy)
    GlassCard(Modifier.fillMaxWidth(), padding = 6.dp) {
        val s = CabinetScreenSlots
        NavRow(tr("Новая подписка"), s.newSubscriptionArrow) { onOpen(CabSheet.Renew(null)) }
        NavRow(tr("Подписка по коду"), s.claimTransferArrow) { onOpen(CabSheet.ClaimTransfer) }
        NavRow(tr("Пополнить баланс"), s.topupArrow) { onOpen(CabSheet.Topup) }
        NavRow(tr("Операции"), s.historyArrow) { onOpen(CabSheet.History) }
        NavRow(tr("Сессии"), s.sessionsArrow) { onOpen(CabSheet.Sessions) }
        // Accounts with a login get the change-password sheet. Those without one get the Register
        // sheet under the title "Логин и пароль", and both rows use the same arrow slot.
        if (st.account?.login != null) NavRow(tr("Сменить пароль"), s.passwordArrow) { onOpen(CabSheet.Password) }
        else NavRow(tr("Логин и пароль"), s.passwordArrow) { onOpen(CabSheet.Register) }
    }
}

@Composable
private fun SubCard(controller: GhostlyController, sub: CabinetSub, inApp: Set<String>, onOpen: (CabSheet) -> Unit) {
    val c = Ghost.colors
    val scope = rememberCoroutineScope()
    val s = CabinetScreenSlots
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank plan name falls back to the generic "Подписка" title.
            Text(sub.plan.ifBlank { tr("Подписка") }, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Chip(if (sub.active) tr("активна") else tr("истекла"), if (sub.active) Tone.OK else Tone.BAD)
        }
        Spacer(Modifier.height(4.dp))
        // Joins three facts with " · ": expiry or "бессрочно", used of total traffic or "без
        // лимита", and the count of hw entries whose active flag is set against the device limit.
        // For example, 1 active of 3 allowed reads "устройств 1 из 3".
        Text(
            listOf(
                if (sub.unlimitedTime) tr("бессрочно") else tr("до {0}", Format.date(sub.expiry)),
                if (sub.unlimitedTraffic) tr("трафик без лимита") else tr("{0} из {1} ГБ", Format.bytes(sub.used), sub.trafficGb),
                tr("устройств {0} из {1}", sub.hw.count { it.active }, sub.devices),
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        AccentButton(tr("Продлить"), { onOpen(CabSheet.Renew(sub.id)) }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SoftButton(tr("Устройства"), { onOpen(CabSheet.Devices(sub.id)) }, Modifier.weight(1f))
            SoftButton(tr("Ещё устройства"), { onOpen(CabSheet.MoreDevices(sub.id)) }, Modifier.weight(1f))
            // The traffic button appears only when pools is non-null and all() returns something.
            // orEmpty turns a null result into an empty list, which hides the button.
            if (sub.pools?.all().orEmpty().isNotEmpty()) SoftButton(tr("Трафик"), { onOpen(CabSheet.Gb(sub.id)) }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(4.dp))
        // Copies the subscription url and then confirms with a toast. The spare link below does
        // the same, but only when backup is non-null.
        SubAction(s.copyIcon, s.copyLinkText) { controller.platform.copyToClipboard(sub.url); controller.toast(tr("Скопировано")) }
        sub.backup?.let { b -> SubAction(s.copyIconAlt, s.spareLinkText) { controller.platform.copyToClipboard(b); controller.toast(tr("Скопировано")) } }
        SubAction(s.swapIcon, s.transferText) { onOpen(CabSheet.Transfer(sub.id)) }
        sub.page?.let { p -> SubAction(s.languageIcon, s.subscriptionPageText) { controller.platform.openUrl(p) } }
        // Offered only when there is a url to import and this sub's id is not yet among the app's
        // subscriptions. After import, the button disappears on the next profiles emission.
        if (sub.url.isNotBlank() && sub.id !in inApp) {
            SoftButton(tr("Добавить в приложение"), { controller.cabinet.addToApp(sub) }, Modifier.fillMaxWidth())
        }
        // Only inactive subscriptions can be removed from the cabinet, and the button uses the bad
        // colour.
        if (!sub.active) {
            Spacer(Modifier.height(8.dp))
            SoftButton(tr("Убрать из кабинета"), { scope.launch { hideSubscription(controller, sub) } }, Modifier.fillMaxWidth(), color = c.bad)
        }
    }
}

@Composable
private fun SubAction(icon: @Composable () -> Unit, text: @Composable () -> Unit, onClick: () -> Unit) {
    TextButton(onClick, Modifier.hoverSound(), colors = ButtonDefaults.textButtonColors(contentColor = Ghost.colors.ink2)) {
        icon()
        Spacer(Modifier.width(8.dp))
        text()
    }
}

/** Неоплаченные заказы: оплатить или отменить. */
@Composable
private fun OpenOrders(controller: GhostlyController, st: CabinetState, busy: String?) {
    val scope = rememberCoroutineScope()
    // Only orders flagged open are listed. If there are none, the function returns before drawing
    // the card.
    val open = st.orders.filter { it.open }
    if (open.isEmpty()) return
    // Holds the id of the bot state's pending order, or null. Each order is compared with it, and
    // the resulting flag is passed to both payOrder and cancelOrder.
    val pendingBot = st.botState?.pending?.id
    GlassCard(Modifier.fillMaxWidth()) {
        Text(tr("Ждут оплаты"), style = MaterialTheme.typography.titleMedium)
        for (o in open) {
            val bot = o.id == pendingBot
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    // A missing title falls back to the order's kind.
                    Text(o.title ?: o.kind, style = MaterialTheme.typography.bodyMedium)
                    Text(rub(o.amount), style = MaterialTheme.typography.bodySmall)
                }
                // Paying is offered only for orders with a url.
                if (o.url != null) SoftButton(tr("Оплатить"), { controller.cabinet.payOrder(o, bot) })
                // Busy values have the form "cancel:<id>", for example "cancel:42". Only that
                // order's row shows "…", and the button itself stays enabled.
                SoftButton(if (busy == "cancel:${o.id}") "…" else tr("Отменить"),
                    { scope.launch { cancelOrder(controller, o, bot) } }, color = Ghost.colors.bad)
            }
        }
    }
}

@Composable
private fun NavRow(title: String, arrow: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    // clip comes before clickable so the press feedback keeps the rounded shape. padding comes
    // after it, so the padded area is clickable too.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.tile)).hoverSound().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        arrow()
    }
}
