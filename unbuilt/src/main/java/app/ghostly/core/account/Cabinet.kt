/*
 * Drives the account cabinet screen: a CabinetApi built from the platform info and file store does
 * the server work, and the class publishes results as read-only StateFlows for the UI. open() and
 * refresh() launch load() on the given scope and keep one job in loadJob. load() tries the stored
 * session first, then a single auto sign-in with the Ghostly subscription link, and falls back to
 * a signed-out or failed screen. After preview() the cabinet is frozen and loads nothing more.
 */
package app.ghostly.core.account

import app.ghostly.core.store.FileStore
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Личный кабинет Ghostly: состояние аккаунта, ожидание платежа, привязка Telegram и устройств.
//
// [preview] подменяет живое состояние и замораживает кабинет: open()/refresh() больше ничего не грузят.
class Cabinet(
    private val platform: PlatformInfo,
    store: FileStore,
    private val scope: CoroutineScope,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
    /** Ссылка подписки Ghostly (читается при каждом обращении). */
    private val ghostlySub: () -> String?,
    /** Подписки, уже добавленные в приложении. */
    private val appSubIds: () -> Set<String>,
    /** Добавить подписку в приложение. */
    private val importSub: (String) -> Unit,
    /** Обновить подписку. */
    private val refreshSub: (String) -> Unit,
    /** Порт туннеля для [CabinetApi]; лямбда, чтобы порт читался по требованию. */
    tunnelPort: () -> Int,
) {

    /**
     * The tunnel port and subscription link are passed on as the lambdas themselves, not as values
     * read here.
     */
    val api = CabinetApi(platform, store).apply {
        setTunnelPort(tunnelPort)
        setSubscriptionUrl(ghostlySub)
    }

    /**
     * Starts Idle; load() moves it to Loading, Ready, SignedOut or Failed, and preview() can set
     * any value.
     */
    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Idle)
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

}

private const val WATCH_MS = 1_200_000L

private const val BOT = "examplehelperbot"
