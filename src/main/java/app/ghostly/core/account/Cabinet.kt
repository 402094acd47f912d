/*
 * Drives the account cabinet screen: a CabinetApi built from the platform info and file store does
 * the server work, and the class publishes results as read-only StateFlows for the UI. open() and
 * refresh() launch load() on the given scope and keep one job in loadJob. load() tries the stored
 * session first, then a single auto sign-in with the Ghostly subscription link, and falls back to
 * a signed-out or failed screen. After preview() the cabinet is frozen and loads nothing more.
 */
package app.ghostly.core.account

import app.ghostly.core.GhostlyController
import app.ghostly.core.store.FileStore
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

// Личный кабинет Ghostly: состояние аккаунта, ожидание платежа, привязка Telegram и устройств.
//
// [preview] подменяет живое состояние и замораживает кабинет: open()/refresh() больше ничего не грузят.
class Cabinet(
    private val platform: PlatformInfo,
    store: FileStore,
    private val scope: CoroutineScope,
    internal val toast: suspend (String) -> Unit,
    internal val haptic: (Haptic) -> Unit,
    /** Ссылка подписки Ghostly (читается при каждом обращении). */
    private val ghostlySub: () -> String?,
    /** Подписки, уже добавленные в приложении. */
    private val appSubIds: () -> Set<String>,
    /** Добавить подписку в приложение. */
    private val importSub: (String) -> Unit,
    /** Обновить подписку. */
    internal val refreshSub: (String) -> Unit,
    /** Порт туннеля для [CabinetApi] (null — туннель не поднят); лямбда, чтобы порт читался по требованию. */
    tunnelPort: () -> Int?,
) {

    /**
     * The tunnel port and subscription link are passed on as the lambdas themselves, not as values
     * read here.
     */
    val api = CabinetApi(platform, store).apply {
        this.tunnelPort = tunnelPort
        subscriptionUrl = ghostlySub
    }

    /**
     * Starts Idle; load() moves it to Loading, Ready, SignedOut or Failed, and preview() can set
     * any value.
     */
    internal val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Idle)
    val ui: StateFlow<CabinetUi> = _ui.asStateFlow()

    private val _busy = MutableStateFlow<String?>(null)          // идёт действие
    val busy: StateFlow<String?> = _busy.asStateFlow()

    // Платёж в ожидании подтверждения.
    private val _payment = MutableStateFlow<PaymentWait?>(null)
    val payment: StateFlow<PaymentWait?> = _payment.asStateFlow()
    private var payJob: Job? = null

    // Ожидание привязки Telegram.
    private val _telegram = MutableStateFlow<TelegramWait?>(null)
    val telegram: StateFlow<TelegramWait?> = _telegram.asStateFlow()
    private var tgJob: Job? = null

    // Привязка второго устройства.
    private val _claim = MutableStateFlow<PairInfo?>(null)
    val claim: StateFlow<PairInfo?> = _claim.asStateFlow()
    private var pairCode: String? = null
    private var claimCode: String? = null
    private val _ticket = MutableStateFlow<String?>(null)
    val ticket: StateFlow<String?> = _ticket.asStateFlow()
    /**
     * Holds one pending request to open a section: request() overwrites any earlier one, and
     * consumeIntent() clears it.
     */
    private val _intent = MutableStateFlow<CabinetIntent?>(null)
    val intent: StateFlow<CabinetIntent?> = _intent.asStateFlow()

    private var loadJob: Job? = null

    /** Автовход по подписке пробуется один раз. */
    private var autoTried = false

    /** Включается [preview]: живая загрузка больше не трогает [ui]. */
    private var frozen = false

    /** Состояние кабинета, если он сейчас показан (Ready). */
    val state: CabinetState?
        get() = _ui.value.let {
            // Null unless the screen is Ready, including while Loading and after Failed.
            when (it) {
                is CabinetUi.Ready -> it.state
                else -> null
            }
        }

    /** Заявка открыть кабинет на секции [section]. */
    fun request(section: String, subId: String? = null) { _intent.value = CabinetIntent(section, subId) }

    /** Потребить заявку. */
    fun consumeIntent() { _intent.value = null }

    /**
     * frozen is set before publishing, so later open() and refresh() calls return early; nothing
     * in this class resets it.
     */
    fun preview(ui: CabinetUi) {
        frozen = true
        _ui.value = ui
    }

    fun open() {
        // Does nothing while a load is still running, so repeated opens don't stack loads, unlike
        // refresh().
        if (frozen || loadJob?.isActive == true) return
        loadJob = scope.launch { load() }
    }

    fun refresh() {
        if (frozen) return
        // Cancels the running load before launching a new one, so loadJob always refers to the
        // latest launch.
        loadJob?.cancel()
        loadJob = scope.launch { load() }
    }

    private suspend fun load() {
        // The screen shown before loading matters: an already Ready cabinet skips the Loading
        // state and is kept with only a toast if the fetch fails.
        val shown = _ui.value
        if (shown !is CabinetUi.Ready) _ui.value = CabinetUi.Loading
        var network = false
        if (api.hasSession) {
            try {
                val st = fetchState()
                // A session whose state is not authenticated is forgotten, and loading continues
                // as if there were none.
                if (st.auth) {
                    show(st)
                    return
                }
                api.forgetSession()
            } catch (e: CabinetException) {
                if (shown is CabinetUi.Ready) {
                    // Кабинет уже показан — оставляем его и сообщаем об ошибке.
                    _ui.value = shown
                    toast(e.message ?: "")
                    return
                }
                // A non-network error with nothing shown ends in Failed, while a network error
                // only sets network, which later skips auto sign-in and the anonymous fetch.
                if (!e.network) {
                    _ui.value = CabinetUi.Failed(e.message ?: "")
                    return
                }
                network = true
            }
        }
        var why: String? = null
        var bot = false
        val sub = ghostlySub()
        // autoTried is set before the attempt, so auto sign-in runs at most once per Cabinet even
        // when it fails.
        if (!network && sub != null && api.autoSignIn && !autoTried) {
            autoTried = true
            val auto = autoSignIn(sub)
            if (auto.state != null) {
                show(auto.state)
                return
            }
            why = auto.why
            bot = auto.bot
            network = auto.network
        }
        // Анонимное состояние для экрана входа; без сети его не запрашиваем.
        val anon = if (network) null else runCatching { fetchState() }.getOrNull()
        // Example: with no session, a network failure during auto sign-in leaves anon null and
        // network true, giving the no-connection Failed screen; without a network problem, a
        // failed anonymous fetch still gives SignedOut with a null state.
        _ui.value = if (anon == null && network) {
            CabinetUi.Failed(tr("Нет связи с сервером Ghostly. Проверьте интернет и попробуйте ещё раз"))
        } else {
            CabinetUi.SignedOut(anon, why, bot)
        }
    }

    /** deviceId, выведенный из hwid. */
    val deviceId: String by lazy { deviceKey(platform.hwid) }

    /** Текущее состояние кабинета с сервера. */
    private suspend fun fetchState(): CabinetState =
        api.decode(CabinetState.serializer(), api.post("/api/web/app/state", safe = true))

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
        _ui.value = CabinetUi.SignedOut(anon = runCatching { fetchState() }.getOrNull())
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
                api.post("/sub/$id/cabinet", jsonOf("go" to "cabinet"), safe = true, device = true),
            )
        } catch (e: CabinetException) {
            // Network errors give a null reason and only set the flag; other errors pass their
            // message.
            return Auto(why = if (e.network) null else e.message, network = e.network)
        }

        // Set before the login check, so it is refreshed or cleared even when login is refused.
        pairCode = if (link.pair) CabinetApi.queryParam(link.url, "pair") else null

        if (!link.login) {
            return Auto(why = link.reason ?: "unknown", bot = link.bot)
        }
        val code = CabinetApi.queryParam(link.url, "app")
            ?: return Auto(why = "unknown", bot = link.bot)

        return try {
            val session = api.decode(
                CabinetState.serializer(),
                api.post("/api/web/app/login", jsonOf("code" to code)),
            )
            // A login reply without auth is reported as stale; on success a second request loads
            // the full state.
            if (session.auth) Auto(state = fetchState())
            else Auto(why = "stale", bot = link.bot)
        } catch (e: CabinetException) {
            Auto(why = if (e.network) null else e.message, bot = link.bot, network = e.network)
        }
    }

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

    /** Telegram-логин: открыть ссылку входа и дождаться подтверждения. */
    fun telegram() {
        // Cancelling the previous job first keeps a single poll loop alive.
        tgJob?.cancel()
        tgJob = scope.launch {
            val login = try {
                api.decode(TgLogin.serializer(), api.post("/api/web/tg/login/start"))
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
                            background("login") { signedIn() }?.let { toast(it) }; return@launch  // сессия получена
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
        api.autoSignIn = true
        pairAfterSignIn()
    }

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

    // ---- Выход ----------------------------------------------------------

    fun logout(): Job = scope.launch {
        _busy.value = "logout"
        try {
            // Сервер может быть недоступен — локальный выход всё равно выполняем.
            runCatching { api.post("/api/web/logout") }
            api.forgetSession()
            api.autoSignIn = false
            _ticket.value = null
            // If fetching state fails, the signed-out screen still appears, just with a null
            // state.
            _ui.value = CabinetUi.SignedOut(anon = runCatching { fetchState() }.getOrNull())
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
            tr("Подписка продлена на {0} {1}", days, L10n.plural(days.toLong(), "день", "дня", "дней")),
        ) {
            // Bot subscriptions use the bot extend path and others use the site path, both with
            // the same sub_id and days body.
            api.post(
                botPath(sub, "extend", "/api/web/extend"),
                jsonOf("sub_id" to sub.id, "days" to days),
            )
        }

    /**
     * Купить ГБ в пул подписки (`/api/web/gb` или путь бота).
     */
    suspend fun buyGb(sub: CabinetSub, pool: String, gb: Int): Outcome = act(
        key = "gb", subId = sub.id,
        done = tr("Готово: +{0} ГБ", gb),
        call = {
            api.post(
                botPath(sub, "gb", "/api/web/gb"),
                jsonOf("sub_id" to sub.id, "pool" to pool, "gb" to gb),
            )
        },
    )

    /**
     * Докупить устройства к подписке (`/api/web/devices` или путь бота).
     */
    suspend fun buyDevices(sub: CabinetSub, count: Int): Outcome = act(
        key = "devices", subId = sub.id,
        done = tr("Готово: можно подключить ещё {0}", count),
        call = {
            api.post(
                botPath(sub, "devices", "/api/web/devices"),
                jsonOf("sub_id" to sub.id, "count" to count),
            )
        },
    )

    /** Отключить, запретить или снова разрешить устройство подписки. */
    suspend fun device(sub: CabinetSub, device: Device, act: String): Outcome {
        // Any act other than "remove" or "ban" gets the "allowed again" message.
        val done = when (act) {
            "remove" -> tr("Устройство отключено")
            "ban" -> tr("Устройство запрещено")
            else -> tr("Устройство снова разрешено")
        }
        // The key carries the device id, so each device has its own busy key instead of one key
        // shared by all devices.
        return act(
            key = "device:${device.id}",
            subId = sub.id,
            done = done,
            call = { deviceRequest(sub, device, act) },
        )
    }

    /**
     * Заморозить или разморозить подписку.
     */
    suspend fun freeze(subId: String, op: String): FreezeResult = scope.async {
        // The finally block clears this key even when an exception that is not a CabinetException
        // escapes.
        _busy.value = "freeze"
        try {
            freezeRequest(op, subId)
        } finally {
            _busy.value = null
        }
    }.await()

    /** Скрывает подписку из кабинета. */
    suspend fun hide(sub: CabinetSub): Outcome = act(
        key = "hide", subId = null,
        done = tr("Подписка убрана из кабинета"),
        call = { api.post("/api/web/sub/hide", jsonOf("sub_id" to sub.id)) },
    )

    // ── Магазин тарифов ────────────────────────────────────────────────────

    /**
     * Котировка плана: `Pair(quote, текст ошибки)`.
     */
    suspend fun quote(plan: Plan, promo: String, sub: CabinetSub?): Pair<Quote?, String?> = quoteRequest(sub, plan, promo)

    /**
     * Оформить покупку плана. Ошибка API = `Outcome(false, message, code, body)`.
     */
    suspend fun checkout(plan: Plan, sub: CabinetSub?, promo: String, useBalance: Boolean): Outcome {
        return scope.async {
            // This uses the same busy pattern as freeze: the key is set before the request and
            // cleared in finally.
            _busy.value = "checkout"
            try {
                val code = promo.trim().uppercase()
                val j = if (sub != null && sub.bot) {
                    api.post(
                        "/api/web/app/bot/checkout",
                        jsonOf(
                            "plan_id" to plan.id, "sub_id" to sub.id,
                            "promo" to code.ifEmpty { null },
                            "use_balance" to useBalance,
                        ),
                    )
                } else {
                    // Only the web checkout sends kind "plan". The bot checkout sends no kind.
                    api.post(
                        "/api/web/checkout",
                        jsonOf(
                            "kind" to "plan", "plan_id" to plan.id,
                            "sub_id" to sub?.id,
                            "promo" to code.ifEmpty { null },
                            "use_balance" to useBalance,
                        ),
                    )
                }
                // A null sub counts as non-bot when the reply is handled.
                afterCheckout(j, sub?.bot ?: false, plan.title, sub?.id)
            } catch (e: CabinetException) {
                haptic(Haptic.ERROR)
                // An API error becomes a failed Outcome carrying the exception's message, code and
                // raw body.
                Outcome(false, e.message, e.code, e.body)
            } finally {
                _busy.value = null
            }
        }.await()
    }


    // ── money top-up → checkout ───────────────────────────────────────────────
    // Marks the cabinet busy while the checkout runs; API errors come back as a failed Outcome.
    suspend fun topup(amount: Int): Outcome = scope.async {
        _busy.value = "topup"
        // The finally block clears the busy key even when the request throws.
        try {
            val j = api.post(
                "/api/web/checkout",
                jsonOf("kind" to "topup", "amount" to amount),
            )
            afterCheckout(j, false, tr("Пополнение баланса"), null)
        } catch (e: CabinetException) {
            // Only CabinetException becomes a failed Outcome; any other exception reaches the
            // caller.
            haptic(Haptic.ERROR)
            Outcome(false, e.message, e.code, e.body)
        } finally {
            _busy.value = null
        }
    }.await()

    /**
     * Interpret a checkout response. A redirect (provider payment page) → open the browser and
     * watch the order; a direct debit → reload the cabinet and refresh the affected subscription
     * right away.
     */
    private suspend fun afterCheckout(
        j: JsonObject,
        bot: Boolean,
        title: String,
        subId: String?,
    ): Outcome {
        // The reply may wrap its fields under "result" or send them at top level; both shapes are
        // read the same way.
        val result = j.obj("result") ?: j
        val redirect = result.string("redirect")
        // Accepts either a nested order object with an id or a plain "order" string.
        val orderId = result.obj("order")?.string("id") ?: result.string("order")
        // Both a redirect and an order id are needed to treat this as a provider payment;
        // otherwise the charge is taken as already made.
        if (redirect != null && orderId != null) {
            // A numeric 150.0 becomes 150, and 99.9 is cut to 99; a missing or unparsable amount
            // gives 0.
            val amount = result.obj("order")?.get("amount")
                ?.let { runCatching { it.jsonPrimitive.content.toDouble().toInt() }.getOrNull() } ?: 0
            // The order is put under watch before the browser opens.
            watch(PaymentWait(orderId, bot, title, amount, redirect))
            platform.openUrl(redirect)
            return Outcome(true, tr("Откроется страница оплаты. После оплаты возвращайтесь сюда"), data = j)
        }
        reload()
        subId?.let { refreshSub(it) }
        // A paid order may have granted a new service: pull it right away.
        addMissingSubs()
        haptic(Haptic.SUCCESS)
        toast(tr("Оплачено. Подписка уже обновилась"))
        return Outcome(true, data = j)
    }

    // ── trial ─────────────────────────────────────────────────────────────────

    suspend fun trial(): Outcome = act(
        "trial",
        null,
        tr("Пробный период включён. Подписка уже в приложении"),
    ) {
        api.post("/api/web/trial")
        // Materialize the new trial subscription in this app once act has reloaded the state.
    }.also { if (it.ok) addMissingSubs(it.data) }

    // ── cancel an active order ────────────────────────────────────────────────

    suspend fun cancelOrder(order: Order, bot: Boolean): Outcome = act(
        "cancel:${order.id}",
        null,
        tr("Заказ отменён"),
    ) {
        cancelOrderRequest(bot, order)
    }

    // ── pay an open money order ───────────────────────────────────────────────

    /** Open an order's stored payment URL and watch the order until it is paid. Orders
     *  without a URL are ignored. */
    fun payOrder(order: Order, bot: Boolean) {
        // An order without a stored URL returns here, so nothing is watched or opened.
        val url = order.url ?: return
        val id = order.id
        val title = order.title ?: tr("Заказ")
        watch(PaymentWait(id, bot, title, order.amount, url))
        platform.openUrl(url)
    }

    // ── transfer ──────────────────────────────────────────────────────────────

    /** Issue a transfer link for a subscription. Returns (link, error text). */
    suspend fun transfer(sub: CabinetSub): Pair<String?, String?> = transferRequest(sub)

    /** Claim a transfer code onto the current cabinet. */
    suspend fun claimTransfer(code: String): Outcome = act(
        "claim",
        null,
        tr("Подписка перешла на ваш аккаунт"),
    ) {
        api.post(
            "/api/web/transfer/claim",
            jsonOf("code" to code.trim()),
        )
        // Pull the claimed subscription into the app once act has reloaded the state.
    }.also { if (it.ok) addMissingSubs(it.data) }

    suspend fun changePassword(old: String, newPassword: String): Outcome =
        act("password", null, tr("Пароль изменён, другие сессии завершены")) {
            api.post(
                "/api/web/password",
                jsonOf("old" to old, "new" to newPassword),
            )
        }

    suspend fun revokeSession(id: String): Outcome =
        act(
            "session:$id", null,
            if (id == "all") {
                tr("Остальные сессии завершены")
            } else {
                tr("Сессия завершена")
            },
        ) {
            api.post("/api/web/sessions/revoke", jsonOf("id" to id))
        }

    suspend fun linkTelegram(): String? =
        background("tglink") {
            val j = api.post("/api/web/tg/link")
            // The "web" link is used first and "tg" second; if neither is present,
            // CabinetException is thrown and nothing is opened.
            val url = j.string("web") ?: j.string("tg") ?: throw CabinetException(tr("Сервер не дал ссылку"))
            platform.openUrl(url)
        }

    // Adds a subscription to the app.
    fun addToApp(sub: CabinetSub) {
        importSub(sub.url)
    }

    // Uses the fresh state if given and decodable with subscriptions, otherwise the current state,
    // and imports the active subscriptions still absent from the app.
    private suspend fun addMissingSubs(fresh: JsonObject? = null) {
        // A fresh state that fails to decode or has no subscriptions falls back to state; if state
        // is also null, nothing is imported.
        val st =
            fresh?.let { runCatching { api.decode(CabinetState.serializer(), it) }.getOrNull() }
                ?.takeIf { it.subs.isNotEmpty() }
                ?: state
                ?: return
        val have = appSubIds()
        // Only active subscriptions with a non-blank url whose id is not yet in the app are
        // imported, so repeated calls do not add duplicates.
        st.subs
            .filter { it.active && it.id !in have && it.url.isNotBlank() }
            .forEach { importSub(it.url) }
    }

    private fun watch(w: PaymentWait) {
        // The previous watcher is cancelled first, so only the newest wait is ever polled.
        payJob?.cancel()
        _payment.value = w
        payJob = scope.launch { watchPayment(w) }
    }

    // Bot orders are queried through the bot endpoint, others by order id.
    private suspend fun orderStatus(w: PaymentWait, check: Boolean): String =
        if (w.bot) {
            val o =
                api
                    .post(
                        "/api/web/app/bot/order",
                        jsonOf("order_id" to w.orderId, "check" to check),
                        true,
                    ).obj("order") ?: JsonObject(emptyMap())
            o.string("status") ?: ""
        } else {
            api.get("/api/web/order/${w.orderId}").string("status") ?: ""
        }

    /**
     * Опрашивает заказ, пока он не оплачен, не отменён или не вышло окно оплаты; сетевые сбои
     * пропускаются до следующего опроса.
     */
    private suspend fun watchPayment(w: PaymentWait) {
        while (now() - w.startedAt < PAY_WINDOW_MS) {
            val s = try { orderStatus(w, false) } catch (e: CabinetException) { null }
            if (s != null) _payment.value = w.copy(status = s)
            when (s) {
                "issued" -> {
                    _payment.value = null
                    reload()
                    addMissingSubs()
                    haptic(Haptic.SUCCESS)
                    toast(tr("Оплачено. Подписка уже обновилась"))
                    return
                }
                "cancelled" -> {
                    _payment.value = null
                    toast(tr("Заказ отменён"))
                    return
                }
            }
            delay(3_000)
        }
        _payment.value = null
    }

    fun onReturn() {
        if (frozen) return
        val w = _payment.value
        if (w == null) {
            // With no pending payment, only a Ready cabinet is refreshed, so returning to a locked
            // cabinet starts no request.
            if (_ui.value is CabinetUi.Ready) refresh()
            return
        }
        scope.launch {
            // A thrown error or a null status ends the check quietly and leaves the pending
            // payment as it was.
            val s = runCatching { orderStatus(w, check = true) }.getOrNull() ?: return@launch
            // Restart watching with the payment window almost used up, so it ends shortly.
            if (s == "issued" || s == "cancelled") watch(w.copy(startedAt = now() - PAY_WINDOW_MS + 4_000))
        }
    }

    fun forgetPayment() {
        // Cancelling the job before clearing the wait means a later onReturn takes the no-payment
        // refresh path.
        payJob?.cancel()
        _payment.value = null
    }

    private data class Auto(
        val state: CabinetState? = null,
        val why: String? = null,
        val bot: Boolean = false,
        val network: Boolean = false,
    )

    companion object {
        /**
         * 20 × 60,000 = 1,200,000 ms, which is 20 minutes.
         */
        private const val PAY_WINDOW_MS = 20L * 60_000L

        fun now(): Long = GhostlyController.now()

        fun subIdOf(url: String): String? =
            url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
                .takeIf { it.matches(Regex("sub_[A-Za-z0-9_]{6,48}")) }

        fun deviceKey(hwid: String): String = Sha256.hex(hwid).take(12)

        /**
         * The result pairs a target ("cabinet" or "renew", or "topup" from the ghostly scheme)
         * with an optional value that only fragment renew links fill. Unsupported links give null.
         */
        fun linkTarget(url: String): Pair<String, String?>? {
            val u = url.trim()
            val low = u.lowercase()
            if (low.startsWith("ghostly://")) {
                return when (low.removePrefix("ghostly://").substringBefore('?').substringBefore('/').substringBefore('#')) {
                    "account", "cabinet", "paid" -> "cabinet" to null
                    "renew" -> "renew" to null
                    "topup" -> "topup" to null
                    else -> null
                }
            }
            if (!low.startsWith("https://") && !low.startsWith("http://")) return null
            val host = GhostlyDomains.hostOf(u)
            if (host == "t.me" || host == "telegram.me") {
                val bot = u.substringAfter("://").substringAfter('/').substringBefore('?').substringBefore('/').lowercase()
                return if (bot == BOT && low.contains("start=renew")) "renew" to null else null
            }
            if (!GhostlyDomains.isOurs(u)) return null
            val frag = u.substringAfter('#', "")
            return when {
                // "#renew=m3&x=1" gives ("renew", "m3"), and a blank value such as "#renew=" gives
                // ("renew", null).
                frag.startsWith("renew=") -> "renew" to frag.removePrefix("renew=").substringBefore('&').takeIf { it.isNotBlank() }
                frag == "renew" -> "renew" to null
                frag == "cabinet" -> "cabinet" to null
                else -> null
            }
        }

        /**
         * The bot flag only changes the text for "unknown" and "stale". A code not listed here is
         * returned untranslated.
         */
        fun reasonText(why: String?, bot: Boolean): String? = when (why) {
            null -> null
            "not_first_device" -> tr("Подписку сначала добавили на другом устройстве. Войдите один раз, и дальше приложение будет входить само")
            "unknown", "stale" -> if (bot) tr("Подписка из Telegram-бота: войдите через Telegram") else tr("Войдите, чтобы управлять подпиской")
            "revoked" -> tr("Эта подписка отозвана. Войдите в аккаунт, чтобы узнать подробности")
            "no_owner" -> tr("Не получилось понять, чей это аккаунт. Войдите через Telegram или по логину")
            "ambiguous" -> tr("Не получилось понять, чей это аккаунт. Войдите через Telegram или по логину")
            "no_device_id", "device_not_registered" -> tr("Приложение ещё не обновляло эту подписку. Обновите её и попробуйте снова")
            "totp" -> tr("У аккаунта включена двухэтапная защита: войдите по логину и коду")
            "rate" -> tr("Слишком много попыток. Подождите пару минут")
            "unknown_sub" -> tr("Сервер не знает эту подписку")
            else -> why
        }
    }
}

private const val BOT = "examplehelperbot"

