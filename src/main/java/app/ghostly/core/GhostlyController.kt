/*
 * The app's controller: owns the profiles, the selection, pings, settings and the VPN session, and
 * joins the pieces cut out of it (ConnectionStateCollector, the ping pieces, the update task and
 * wake waiter, the cabinet forwarders). Screens read its StateFlows and call its actions; the
 * backend's state drives the reactions through ConnectionStateCollector.
 */
package app.ghostly.core

import app.ghostly.core.account.Cabinet
import app.ghostly.core.link.LinkParser
import app.ghostly.core.mihomo.MihomoCore
import app.ghostly.core.mihomo.ProxyGroupInfo
import app.ghostly.core.mihomo.withFetched
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.ExtraProxyType
import app.ghostly.core.model.MIHOMO_PROFILE
import app.ghostly.core.model.Ping
import app.ghostly.core.model.PingMethod
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.mihomo.forCore
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.sub.fetchSubscription
import app.ghostly.core.telemetry.QualityReports
import app.ghostly.core.update.Updater
import app.ghostly.core.vpn.Failover
import app.ghostly.core.vpn.FeedbackPolicy
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.Probe
import app.ghostly.core.vpn.QuickSwitch
import app.ghostly.core.vpn.AppEntry
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.TunnelApplier
import app.ghostly.core.vpn.VpnBackend
import app.ghostly.core.vpn.VpnState
import app.ghostly.core.xray.XrayConfigBuilder
import app.ghostly.i18n.tr
import app.ghostly.ui.screens.AppsPageRemoveCustomPath
import app.ghostly.ui.screens.AppsPageToggleSplitApp
import app.ghostly.resources.Res
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable

/**
 * Holds the app's observable state as StateFlows (settings, the profile view, selection,
 * favourites, pings, proxy groups) and wraps one VpnBackend; actions change the flows, persist
 * them through the FileStore and, while connected, ask the TunnelApplier to rebuild or move the
 * tunnel.
 */
class GhostlyController(val platform: PlatformInfo, val backend: VpnBackend) {

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings (the state collector, the
     * update loop, pings, the guard); stop() cancels this scope, after which nothing launched here
     * runs.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Settings and UI state are both saved through this one store, and each save holds its lock
     * (see saveUi and updateSettings).
     */
    private val files = FileStore(platform.dataDir)
    private val profileStore = ProfileStore(files, null)

    // ---- settings ----
    internal val _settings = MutableStateFlow(files.load(SETTINGS, AppSettings.serializer()) ?: AppSettings())
    /**
     * Read-only view of the settings loaded above, which fall back to defaults when the file is
     * missing or unreadable; updateSettings writes and persists them.
     */
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    // ---- profiles, selection, favourites, pings ----
    /** Every saved profile as stored; [profiles] is the view for the current core. */
    private val stored = MutableStateFlow(runCatching { profileStore.loadOrRecover() }.getOrNull() ?: emptyList())
    /**
     * Derived from stored: each profile is mapped with forCore for the current core and then
     * filtered by visibleProfiles; editProfiles and a core change in updateSettings recompute it.
     */
    private val _profiles = MutableStateFlow(view(stored.value, _settings.value))
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()

    /**
     * Read once at construction to seed the flows below; saveUi writes all of them back together
     * from their current values.
     */
    private val ui = files.load(UI, UiState.serializer()) ?: UiState()
    /**
     * A server id that may not resolve in profiles; selectedServer then returns null.
     */
    internal val _selected = MutableStateFlow(ui.selected)
    val selected: StateFlow<String?> = _selected.asStateFlow()
    private val _favorites = MutableStateFlow(ui.favorites)
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()
    /**
     * Server id to last reading, persisted in the UI file so readings survive a restart.
     */
    private val _pings = MutableStateFlow(ui.pings)
    val pings: StateFlow<Map<String, Ping>> = _pings.asStateFlow()
    /**
     * pingServers adds the ids it starts on; publishPing removes each id as its result arrives.
     */
    internal val _pinging = MutableStateFlow<Set<String>>(emptySet())
    val pinging: StateFlow<Set<String>> = _pinging.asStateFlow()
    private val _onboarded = MutableStateFlow(ui.onboarded)
    val onboarded: StateFlow<Boolean> = _onboarded.asStateFlow()
    /** Mihomo group picks, handed back to the core on the next connect. */
    private val picks = ConcurrentHashMap(ui.picks)

    // ---- session ----
    val state: StateFlow<VpnState> = backend.state
    val traffic: StateFlow<Traffic> = backend.traffic
    /**
     * Set by connectTo to the target server and its start time, cleared by disconnect;
     * onConnectionFailed reads it through connectingServer to know which server failed.
     */
    @Volatile internal var connectStarted: Pair<Server, Long>? = null
    /**
     * Gates delayed retries and failover: once disconnect or a refused permission clears it,
     * pending retries and failover do nothing.
     */
    @Volatile internal var userWantsConnection = false
    /**
     * Both counters are reset by connect; a failover also resets retryAttempts so each new target
     * gets its own retries.
     */
    @Volatile internal var failoverAttempts = 0
    @Volatile internal var retryAttempts = 0
    /** Server id → when it failed; read through [Failover.active]. */
    private val penalties = ConcurrentHashMap<String, Long>()
    /**
     * The Smart Guard loop; startGuard replaces it and stopGuard cancels it.
     */
    private var guard: Job? = null
    private val _proxyGroups = MutableStateFlow<List<ProxyGroupInfo>>(emptyList())
    val proxyGroups: StateFlow<List<ProxyGroupInfo>> = _proxyGroups.asStateFlow()

    /** Re-applies the tunnel when what it was built from changes while connected. */
    private val applier = TunnelApplier(
        scope, 600L,
        live = { state.value is VpnState.Connected },
        desired = ::tunnelSpec,
        reapply = ::reapply,
    )

    // ---- events ----
    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: Flow<String> = _events
    /**
     * CONFLATED: several requests before a collector reads collapse into one, and receiveAsFlow
     * hands each request to a single collector.
     */
    private val openCabinetRequests = Channel<Unit>(Channel.CONFLATED)
    val openCabinet: Flow<Unit> = openCabinetRequests.receiveAsFlow()

    /**
     * ghostlySub returns the URL of the first stored profile whose URL yields a cabinet
     * subscription id; refreshSub refreshes the stored profile whose URL maps to the given id, or
     * does nothing when none does.
     */
    val cabinet = Cabinet(
        platform, files, scope,
        toast = CabinetEventForwarder(this),
        haptic = { haptic(it) },
        ghostlySub = { stored.value.firstNotNullOfOrNull { p -> p.url?.takeIf { Cabinet.subIdOf(it) != null } } },
        appSubIds = SubIdsInAppRef(this),
        importSub = ::import,
        refreshSub = { subId -> stored.value.firstOrNull { p -> p.url?.let(Cabinet::subIdOf) == subId }?.let { refresh(it.id) } },
        tunnelPort = { backend.appPort },
    )

    /**
     * Reporting is always on here, and its timestamps come from qualityClock.
     */
    private val reports = QualityReports(scope, platform.appVersion, platform.os, enabled = { true }, now = qualityClock)

    // ---- updates ----
    val updater = Updater(platform, scope)
    /**
     * Sent by updateSettings when autoInstallUpdates turns on, which ends the update loop's long
     * wait early; CONFLATED, so repeated sends before the wait collapse into one wake.
     */
    internal val updateWake = Channel<Unit>(Channel.CONFLATED)

    /**
     * The backend's state stream drives connection reactions through the collector, in the order
     * the states arrive.
     */
    init {
        scope.launch { backend.state.collect(ConnectionStateCollector(this@GhostlyController, scope)) }
        scope.launch {
            // First check 15 s after start, then again after 6 hours or earlier when woken;
            // withTimeoutOrNull returns null on timeout and the loop goes on either way, until the
            // scope is cancelled.
            delay(UPDATE_FIRST_MS)
            while (true) {
                UpdateCheckTask(this@GhostlyController, manual = false).run()
                // Installs only when the check left an offer and the user opted into automatic
                // installs.
                if (_settings.value.autoInstallUpdates && updater.offer.value != null) updater.install()
                withTimeoutOrNull(UPDATE_EVERY_MS) { UpdateWakeWaiter(this@GhostlyController).run() }
            }
        }
    }

    // ================= profiles =================

    private fun view(list: List<Profile>, s: AppSettings) = visibleProfiles(list.map { it.forCore(s.core) }, s)

    /** Edits the saved profiles; with nothing selected yet, the first of the [added] servers is selected. */
    private fun editProfiles(added: List<Server> = emptyList(), edit: (List<Profile>) -> List<Profile>) = synchronized(stored) {
        // The lock on stored serializes edits, so saves and published views follow the edits'
        // order.
        val list = stored.updateAndGet(edit)
        val shown = view(list, _settings.value)
        val ids = added.map { it.id }.toSet()
        val was = _selected.value
        // Checked against the old view, still published at this point: true when the selection did
        // not resolve to a server before this edit.
        val none = selectedServer() == null
        profileStore.save(list)
        // The profiles go out (saved) first, so whoever sees the new selection also finds its server;
        // a pick made in between stays.
        _profiles.value = shown
        // With nothing selected, picks the first newly added server in the shown order, not in the
        // added order.
        if (ids.isNotEmpty() && none) {
            // compareAndSet keeps a pick made since it was read: if the user selected X between
            // the read and here, the swap fails and X stays.
            shown.flatMap { it.servers }.firstOrNull { it.id in ids }?.let { if (_selected.compareAndSet(was, it.id)) saveUi() }
        }
    }

    /**
     * Searches the current core's view, so servers hidden by visibleProfiles are not found.
     */
    fun server(id: String): Server? = profiles.value.firstNotNullOfOrNull { p -> p.servers.firstOrNull { it.id == id } }

    fun profileOf(serverId: String): Profile? = profiles.value.firstOrNull { p -> p.servers.any { it.id == serverId } }

    fun selectedServer(): Server? = _selected.value?.let(::server)

    /** Cabinet subscription ids of the subscriptions added here. */
    fun subIdsInApp(): Set<String> = stored.value.mapNotNull { p -> p.url?.let(Cabinet::subIdOf) }.toSet()

    /** A link or links, a subscription URL, or a ghostly:// deep link. */
    fun import(payload: String) {
        // Blank input is ignored without a toast.
        val text = payload.trim()
        if (text.isEmpty()) return
        // Checked before the URL test, so an http(s) account link opens the cabinet instead of
        // being fetched as a subscription.
        if (openDeepLink(text)) return
        val low = text.lowercase()
        // Only a single-line http(s) URL is a subscription; several lines go to LinkParser as a
        // list of links.
        if ((low.startsWith("https://") || low.startsWith("http://")) && text.lines().size == 1) {
            scope.launch { addSubscription(text) }
            return
        }
        // A parse exception becomes null and ends in the 'no servers found' toast.
        val content = runCatching { LinkParser.parse(text) }.getOrNull()
        if (content == null || (content.servers.isEmpty() && content.mihomo == null)) {
            toast(tr("Не нашлось ни одного сервера"))
            return
        }
        // Ids are rehashed for their target profile, so the same link imported into links and into
        // a subscription stays two servers.
        val servers = owned(if (content.mihomo != null) MIHOMO_PROFILE else LINKS_PROFILE, content.servers)
        if (content.mihomo != null) {
            val p = Profile(MIHOMO_PROFILE, "Mihomo", servers = servers, mihomo = content.mihomo, updatedAt = now())
            // A new mihomo config replaces the whole previous mihomo profile, not merged into it.
            editProfiles(servers) { list -> list.filter { it.id != MIHOMO_PROFILE } + p }
        } else editProfiles(servers) { list ->
            val old = list.firstOrNull { it.id == LINKS_PROFILE }
            // Servers already present keep their place; for example, links holding A and B, given
            // A and C, become A, B, C.
            val known = old?.servers.orEmpty().map { it.id }.toSet()
            val merged = (old ?: Profile(LINKS_PROFILE, tr("Ссылки")))
                .copy(servers = old?.servers.orEmpty() + servers.filter { it.id !in known }, updatedAt = now())
            if (old == null) list + merged else list.map { if (it.id == LINKS_PROFILE) merged else it }
        }
        // Pings the new servers that the current core's view shows.
        afterAdd(servers)
        toast(tr("Добавлено серверов: {0}", servers.size))
    }

    /** [servers] with ids of profile [profileId]'s own: one link in two profiles is two servers, each keeping its id. */
    private fun owned(profileId: String, servers: List<Server>) = servers.map { it.copy(id = LinkParser.hash("$profileId/${it.id}")) }

    private suspend fun addSubscription(url: String) {
        // Passes the stored profile with the same URL, so re-adding a subscription updates that
        // profile rather than adding a second one.
        if (fetchInto(url, stored.value.firstOrNull { it.url == url }, quiet = false)) toast(tr("Подписка добавлена"))
    }

    /** Fetches [url] into [old] (or a new profile); false when the fetch failed. */
    private suspend fun fetchInto(url: String, old: Profile?, quiet: Boolean): Boolean {
        val fetched = try {
            fetchSubscription(url, platform, backend.appPort)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope is not reported as a failed fetch.
            if (e is kotlinx.coroutines.CancellationException) throw e
            if (!quiet) toast(tr("Не удалось обновить подписку: {0}", e.message ?: e.toString()))
            return false
        }
        // A new profile gets a random id and is named by the feed's title, or else by the URL's
        // host.
        val base = old ?: Profile(UUID.randomUUID().toString(), fetched.title ?: GhostlyDomains.hostOf(url), url)
        val p = base.withFetched(owned(base.id, fetched.servers), fetched.mihomo)
            .copy(name = fetched.title ?: base.name, info = fetched.info ?: base.info, updatedAt = now())
        // Replaces the profile with the same id in place, keeping its position, or appends it.
        editProfiles(p.servers) { list -> if (list.any { it.id == p.id }) list.map { if (it.id == p.id) p else it } else list + p }
        // Only a newly added profile is pinged right away; refreshes leave pings as they are.
        if (old == null) afterAdd(p.servers)
        return true
    }

    /**
     * Skips servers the current view does not show, such as those of another core.
     */
    private fun afterAdd(servers: List<Server>) = pingServers(servers.filter { server(it.id) != null })

    /** Refreshes every subscription quietly. */
    suspend fun refreshAll() = coroutineScope {
        // Fetches run in parallel; coroutineScope returns only after every fetch has finished, and
        // failures stay silent.
        stored.value.filter { it.url != null }.forEach { p -> launch { fetchInto(p.url!!, p, quiet = true) } }
    }

    fun refresh(profileId: String) {
        val p = stored.value.firstOrNull { it.id == profileId } ?: return
        val url = p.url ?: return
        scope.launch { if (fetchInto(url, p, quiet = false)) toast(tr("Подписка обновлена")) }
    }

    /**
     * If the deleted profile held the selection, the first server of the first non-empty profile
     * becomes selected (or none), and the tunnel is re-applied after a minimal quiet time.
     */
    fun deleteProfile(profileId: String) {
        editProfiles { list -> list.filter { it.id != profileId } }
        if (selectedServer() == null) {
            _selected.value = profiles.value.firstNotNullOfOrNull { it.servers.firstOrNull() }?.id
            saveUi()
            applier.request(quietMs = 1)
        }
    }

    fun select(server: Server) {
        // Reselecting the same server neither saves nor re-applies.
        if (_selected.value == server.id) return
        _selected.value = server.id
        saveUi()
        // While connected the applier moves the tunnel to the new server.
        applier.request(quietMs = 1)
    }

    fun toggleFavorite(id: String) {
        _favorites.update { if (id in it) it - id else it + id }
        saveUi()
    }

    // ================= session =================

    suspend fun connect() {
        // A new user-started connection resets both counters, so earlier failures do not cut its
        // retries or failovers short.
        val server = selectedServer() ?: run { toast(tr("Сначала выбери сервер")); return }
        userWantsConnection = true
        failoverAttempts = 0
        retryAttempts = 0
        connectTo(server)
    }

    private suspend fun connectTo(server: Server) {
        // A refused permission clears the wish so a pending retry or failover does not start
        // again.
        if (backend.needsPermission() && !backend.requestPermission()) {
            userWantsConnection = false
            return
        }
        connectStarted = server to now()
        // Extra proxy outbounds are resolved against the profiles as they are now.
        val s = withExtras(_settings.value)
        runCatching {
            applier.connect(tunnelSpec()) {
                val b = backend
                // MihomoCore also gets the server's profile and a copy of the group picks, so
                // later picks do not change this call's map.
                if (b is MihomoCore) b.connect(server, profileOf(server.id), s, HashMap(picks)) else b.connect(server, s)
            }
        }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; toast(it.message ?: it.toString()) }
        // Fills proxy groups only when the backend is MihomoCore and the state is already
        // Connected at this point.
        loadProxyGroups()
    }

    suspend fun disconnect() {
        // Cleared first, so a failure reported while tearing down starts no retry or failover.
        userWantsConnection = false
        connectStarted = null
        stopGuard()
        backend.disconnect()
        // The kill switch is released only after the backend has disconnected.
        releaseKillSwitch()
        _proxyGroups.value = emptyList()
    }

    /** Disconnects and waits for the tunnel to go down; for quitting. */
    suspend fun stop() {
        // A failing disconnect does not stop the shutdown; the wait for Idle or Failed is capped
        // at 5 s, then the UI state is saved and the scope cancelled.
        runCatching { disconnect() }
        withTimeoutOrNull(STOP_WAIT_MS) { state.first { it is VpnState.Idle || it is VpnState.Failed } }
        saveUi()
        scope.cancel()
    }

    fun toggle() {
        // The choice is made from the state when the coroutine runs, not when toggle is called.
        scope.launch {
            if (state.value is VpnState.Connected || state.value is VpnState.Connecting) disconnect() else connect()
        }
    }

    /** What the running tunnel was built from: any change while connected re-applies it. */
    private fun tunnelSpec(): List<Any?> = withExtras(_settings.value).let { s ->
        listOf(_selected.value, s.core, s.desktopMode, s.routing, s.splitMode, s.splitApps, s.customAppPaths, s.extraProxies)
    }

    /**
     * Re-applying does not reset the retry and failover counters, unlike connect.
     */
    private suspend fun reapply() {
        val srv = selectedServer() ?: return
        val spec = tunnelSpec()
        // Only the server changed: try moving the live tunnel before rebuilding it.
        if (applier.applied?.drop(1) == spec.drop(1) && applier.inPlace { backend.switchInPlace(srv) }) {
            applier.markApplied(spec)
            return
        }
        // Either the spec changed beyond the server or the in-place switch failed: full reconnect.
        connectTo(srv)
    }

    /**
     * Records the server's name and protocol, the delay, the network type and the core, both
     * lower-cased.
     */
    internal fun report(kind: String, server: Server, ms: Long) =
        reports.record(kind, server.name, server.protocol, ms, platform.networkType().name.lowercase(), _settings.value.core.name.lowercase())

    internal fun releaseKillSwitch() {
        platform.killSwitch?.let { releaseKillSwitch(scope, it) }
    }

    internal fun engageKillSwitch() {
        // Engages only when the user enabled the kill switch and the platform provides one.
        if (_settings.value.killSwitch) platform.killSwitch?.engage()
    }

    /** While connected with Smart Guard on, checks the tunnel and recovers it when it stops answering. */
    internal fun startGuard() {
        // Any earlier guard is cancelled first, so at most one loop runs; with Smart Guard off
        // none is left running.
        guard?.cancel()
        if (!_settings.value.smartGuard) return
        guard = scope.launch {
            var misses = 0
            while (true) {
                delay(GUARD_EVERY_MS)
                // A thrown health check counts as -1; any non-positive result is a miss.
                val ms = runCatching { backend.healthCheck(_settings.value.pingUrl) }.getOrDefault(-1L)
                misses = if (ms > 0) 0 else misses + 1
                // Two misses in a row, that is two checks 20 s apart, trigger recovery, and only
                // while the user still wants the connection.
                if (misses >= GUARD_MISSES && userWantsConnection) {
                    engageKillSwitch()
                    // Not retryable: a server that stopped answering goes to failover, not back to itself.
                    onConnectionFailed(VpnState.Failed(tr("Сервер перестал отвечать"), retryable = false))
                    break
                }
            }
        }
    }

    internal fun stopGuard() {
        guard?.cancel()
        guard = null
    }

    /** Retries the server under autoReconnect, then fails over under autoFailover. */
    internal fun onConnectionFailed(f: VpnState.Failed) {
        val s = _settings.value
        // Prefers the server the attempt went to, since the selection may have moved since.
        val failed = connectingServer ?: selectedServer()
        if (failed != null && s.autoReconnect && f.retryable && retryAttempts < MAX_RETRIES) {
            val attempt = ++retryAttempts
            scope.launch {
                // Linear back-off: 1.5 s before the first retry, 3 s before the second; a third
                // failure moves on to failover.
                delay(RETRY_DELAY_MS * attempt)
                if (userWantsConnection) connectTo(failed)
            }
            return
        }
        // Up to 3 failovers; the failed server's penalty time goes to Failover.rank for the next
        // ranking.
        if (failed != null && s.autoFailover && failoverAttempts < MAX_FAILOVERS) {
            failoverAttempts++
            retryAttempts = 0
            penalties[failed.id] = now()
            // If the user has disconnected meanwhile nothing happens; an empty ranking ends in
            // giveUp.
            scope.launch { if (userWantsConnection && !failover(failed)) giveUp(f) }
            return
        }
        // Reached when nothing applies: no server, the option is off, or the attempts are used up.
        giveUp(f)
    }

    /** The server the last attempt went to (the selection may have moved since). */
    private val connectingServer: Server? get() = connectStarted?.first

    private suspend fun failover(failed: Server): Boolean {
        // Candidates come from the failed server's own profile, or from every profile when it is
        // not found in the view.
        val pool = (profileOf(failed.id)?.servers ?: profiles.value.flatMap { it.servers })
        // The penalties are copied so the ranking sees a fixed snapshot.
        val ranked = Failover.rank(pool, failed, _pings.value, HashMap(penalties), now())
        if (ranked.isEmpty()) return false
        // A favourite first, in ranked order; else the first of a probed batch that answers.
        val target = QuickSwitch.next(ranked.map { it.id }, _favorites.value, failed.id)?.let { id -> ranked.first { it.id == id } }
            ?: firstAlive(ranked.take(Failover.BATCH))
            ?: ranked.first()
        toast(tr("Переключаюсь на {0}", target.name))
        // Moving the selection makes the failover target the saved choice and the server in
        // tunnelSpec.
        _selected.value = target.id
        saveUi()
        connectTo(target)
        return true
    }

    /**
     * Probes go through pingMany against the ping URL; each result is also published as a regular
     * ping reading.
     */
    private suspend fun firstAlive(batch: List<Server>): Server? {
        val alive = ConcurrentHashMap.newKeySet<String>()
        val s = _settings.value
        val session = state.value
        val previous = _pings.value
        Probe.measureServers(batch, s.pingUrl, ::pingMany) { id, ms ->
            if (ms != null && ms > 0) alive += id
            publishPing(session, s, PingMethod.URL, s.pingUrl, previous, id, ms)
        }
        // Returns the first in batch order, which is ranking order, among those that answered with
        // a positive delay, not the fastest to answer.
        return batch.firstOrNull { it.id in alive }
    }

    private fun giveUp(f: VpnState.Failed) {
        haptic(Haptic.ERROR, false)
        toast(f.message)
    }

    // ================= pings =================

    fun pingServers(servers: List<Server>) {
        // The session, settings and previous pings are read now and passed on, so a round keeps
        // one view even if they change while it runs.
        if (servers.isEmpty()) return
        val ids = servers.map { it.id }.toSet()
        _pinging.update { it + ids }
        val s = _settings.value
        val session = state.value
        val previous = _pings.value
        scope.launch { pingRound(this@GhostlyController, s.pingMethod, servers, session, s, s.pingUrl, previous, ids) }
    }

    /** The backend's pingMany; a mihomo config's servers go to pingProfile, which builds them from that config. */
    internal suspend fun pingMany(servers: List<Server>, url: String, onResult: (String, Long) -> Unit) = coroutineScope {
        // A server goes to pingProfile only when the backend is MihomoCore and its profile carries
        // a mihomo config; the rest go to backend.pingMany.
        val mihomo = backend as? MihomoCore
        // Each group runs in its own child, and coroutineScope returns once all groups have
        // finished.
        servers.groupBy { s -> profileOf(s.id)?.takeIf { mihomo != null && it.mihomo != null } }.forEach { (p, list) ->
            launch { if (p == null) backend.pingMany(list, url, onResult) else mihomo!!.pingProfile(list, p, url, onResult) }
        }
    }

    internal suspend fun pingDirect(targets: List<Server>, method: PingMethod, publish: (String, Long?) -> Unit) = coroutineScope {
        // A new Semaphore per call caps this call at 16 concurrent probes; coroutineScope waits
        // for all the coroutines DirectPinger launches.
        with(DirectPinger(targets, method, Semaphore(DIRECT_PINGS), UDP_PROTOCOLS, publish, this@GhostlyController)) { run() }
    }

    /**
     * Instance form of the companion's publishPing, bound to this controller.
     */
    internal fun publishPing(
        session: VpnState, settings: AppSettings, method: PingMethod, url: String,
        previous: Map<String, Ping>, id: String, ms: Long?,
    ) = publishPing(this, session, settings, method, url, previous, id, ms)

    // ================= settings =================

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        val old = _settings.value
        val new = _settings.updateAndGet(transform)
        // A transform that changes nothing saves nothing and triggers no reactions.
        if (new == old) return
        // Uses the files lock shared with saveUi, so the two saves do not interleave.
        synchronized(files) { files.save(SETTINGS, AppSettings.serializer(), _settings.value) }
        // Switching core rebuilds the profile view from the stored profiles.
        if (new.core != old.core) _profiles.value = view(stored.value, new)
        if (new.autoInstallUpdates && !old.autoInstallUpdates) updateWake.trySend(Unit)
        if (new.smartGuard != old.smartGuard) {
            // Turning Smart Guard on starts the guard only while connected; turning it off stops
            // it.
            if (new.smartGuard && state.value is VpnState.Connected) startGuard() else if (!new.smartGuard) stopGuard()
        }
        // Any other change is handed to the applier, which re-applies only while connected.
        applier.request()
    }

    /**
     * The package name serves as both fields of the AppEntry.
     */
    fun toggleSplitApp(pkg: String) = updateSettings(AppsPageToggleSplitApp(AppEntry(pkg, pkg)))

    fun removeCustomApp(pkg: String) = updateSettings(AppsPageRemoveCustomPath(AppEntry(pkg, pkg)))

    // ---- extra proxies: local listeners that send their traffic through a chosen server ----

    /** Adds a SOCKS5 listener on the next free port, sending through the selected server. */
    fun addExtraProxy(type: ExtraProxyType = ExtraProxyType.SOCKS) {
        // Read before the update; with nothing selected the proxy gets no profile or server name
        // and then follows the selection (see extraServer).
        val srv = selectedServer()
        updateSettings { s ->
            val port = generateSequence(EXTRA_FIRST_PORT) { it + 1 }.first { p -> s.extraProxies.none { it.port == p } }
            s.copy(extraProxies = s.extraProxies + ExtraProxy(UUID.randomUUID().toString(), type, port,
                profileId = srv?.let { profileOf(it.id)?.id }, serverName = srv?.name))
        }
    }

    fun setExtraProxiesEnabled(ids: Set<String>, enabled: Boolean) = updateSettings { s ->
        s.copy(extraProxies = s.extraProxies.map { if (it.id in ids) it.copy(enabled = enabled) else it })
    }

    fun deleteExtraProxies(ids: Set<String>) = updateSettings { s -> s.copy(extraProxies = s.extraProxies.filter { it.id !in ids }) }

    /** «Другая страна»: moves each proxy to a server of another country with the same connection kind. */
    fun extraProxiesOtherCountry(ids: Set<String>) {
        // Counts the chosen proxies left unchanged, reported with one toast after the update.
        var missed = 0
        updateSettings { s ->
            s.copy(extraProxies = s.extraProxies.map { e ->
                val current = if (e.id in ids) extraServer(e) else return@map e
                // Every server except the current one and auto entries; when the current one is
                // known, only servers of another country.
                val candidates = profiles.value.flatMap { it.servers }
                    .filter { it.id != current?.id && !it.isAuto && (current == null || Failover.country(it) != Failover.country(current)) }
                    .sortedWith(ProxyProfileComparator(this, e))
                // When the current server is unknown, the first candidate after sorting is used.
                val target = current?.let { extraProxyCountryTarget(it, candidates) } ?: candidates.firstOrNull()
                if (target == null) { missed++; e } else e.copy(profileId = profileOf(target.id)?.id, serverName = target.name)
            })
        }
        if (missed > 0) toast(tr("Нет сервера другой страны с таким же подключением"))
    }

    /**
     * A proxy without a server name follows the selection; otherwise the first server with that
     * name in its profile, or in any profile when no profile id is set.
     */
    private fun extraServer(e: ExtraProxy): Server? =
        if (e.serverName == null) selectedServer()
        else profiles.value.filter { e.profileId == null || it.id == e.profileId }.flatMap { it.servers }.firstOrNull { it.name == e.serverName }

    /** The settings with each extra proxy's outbound built for its server. */
    internal fun withExtras(s: AppSettings): AppSettings =
        s.copy(extraProxies = s.extraProxies.map { e -> e.copy(outbound = extraServer(e)?.let(XrayConfigBuilder::proxyOutbound)) })

    // ---- mihomo groups ----

    private suspend fun loadProxyGroups() {
        val api = (backend as? MihomoCore)?.api
        // Empty unless the backend is MihomoCore with an API and the state is Connected; an API
        // error also yields an empty list.
        _proxyGroups.value = if (api == null || state.value !is VpnState.Connected) emptyList()
        else runCatching { api.groups() }.getOrDefault(emptyList())
    }

    fun selectProxy(group: String, member: String) {
        // The pick is kept and saved even if the API call below fails, so it is handed to the core
        // on the next connect.
        picks[group] = member
        saveUi()
        // In the group that showed the selected server, the selection (its mark) follows the pick.
        val from = selectedServer()?.takeIf { s -> _proxyGroups.value.any { it.name == group && it.now == s.name } }
        scope.launch {
            val api = (backend as? MihomoCore)?.api ?: return@launch
            if (runCatching { api.select(group, member) }.getOrDefault(false)) {
                // Selects the server named after the member in the old selection's profile, if
                // there is one.
                from?.let { s -> profileOf(s.id)?.servers?.firstOrNull { it.name == member } }?.let { to ->
                    _selected.value = to.id
                    saveUi()
                    // The core already runs it: nothing to re-apply.
                    applier.markApplied(tunnelSpec())
                }
                loadProxyGroups()
            } else toast(tr("Не удалось выбрать {0}", member))
        }
    }

    // ================= events, feedback, ui state =================

    fun toast(msg: String) {
        // With no collector the message is dropped; with collectors and the 16-message buffer
        // full, tryEmit fails and the message is lost.
        _events.tryEmit(msg)
    }

    fun haptic(kind: Haptic = Haptic.CLICK, fromUser: Boolean = true) {
        // The policy decides from the user's sound setting only, with haptics off and no
        // environment.
        val s = _settings.value
        // The desktop has no vibration, so feedback is the sound channel only.
        if (!FeedbackPolicy.decide(fromUser, haptics = false, sounds = s.sounds, env = null).sound) return
        when (kind) {
            // Each kind is a sweep between two pitches for a time; for example, SUCCESS rises from
            // 660 to 990 Hz over 140 ms, ERROR falls from 330 to 220 Hz over 180 ms.
            Haptic.TICK -> tone(s, 1600.0, 1600.0, 12)
            Haptic.CLICK -> tone(s, 1100.0, 1100.0, 18)
            Haptic.HEAVY -> tone(s, 220.0, 180.0, 45)
            Haptic.SUCCESS -> tone(s, 660.0, 990.0, 140)
            Haptic.ERROR -> tone(s, 330.0, 220.0, 180)
        }
    }

    /** Tab switch sound: the whoosh clip, once. */
    fun whoosh() {
        val s = _settings.value
        // Sounds off: nothing is read or played.
        if (!s.sounds) return
        // Reading and playing run on the IO dispatcher; a missing resource or audio device is
        // swallowed.
        scope.launch(Dispatchers.IO) { runCatching { playClip(Res.readBytes("files/whoosh.wav"), s.soundVolume) } }
    }

    /** Plays a short sweep from [from] to [to] Hz on a daemon thread; silent where there's no audio device. */
    private fun tone(s: AppSettings, from: Double, to: Double, ms: Int) {
        // The sound volume is scaled down and clamped to 0..1; at zero nothing is built or played.
        val volume = (s.soundVolume * 0.35f).coerceIn(0f, 1f)
        if (volume <= 0f) return
        Thread {
            runCatching {
                val rate = 44_100f
                // For example, 18 ms gives 44100 × 18 / 1000 = 793.8, truncated to 793 samples.
                val n = (rate * ms / 1000).toInt()
                // 16-bit mono: two bytes per sample.
                val pcm = ByteArray(n * 2)
                var phase = 0.0
                for (i in 0 until n) {
                    val t = i.toDouble() / n
                    // Phase grows by the current frequency, moving linearly from from to to, so
                    // the pitch sweeps smoothly without jumps.
                    phase += 2 * PI * (from + (to - from) * t) / rate
                    val env = sin(PI * t) // soft in and out
                    // Scaled to the signed 16-bit range by envelope and volume.
                    val sample = (sin(phase) * env * volume * Short.MAX_VALUE).toInt()
                    // Low byte first, matching the little-endian format below.
                    pcm[2 * i] = sample.toByte(); pcm[2 * i + 1] = (sample shr 8).toByte()
                }
                // 44.1 kHz, 16 bits, one channel, signed, little-endian.
                val format = javax.sound.sampled.AudioFormat(rate, 16, 1, true, false)
                javax.sound.sampled.AudioSystem.getSourceDataLine(format).run {
                    // drain blocks this thread until the sound has played, then the line is
                    // closed.
                    open(format); start(); write(pcm, 0, pcm.size); drain(); close()
                }
            }
        }.apply { isDaemon = true }.start()
    }

    fun finishOnboarding() {
        // Saved at once so onboarding is not shown again after a restart.
        _onboarded.value = true
        saveUi()
    }

    /** Saves are serialized: they share one temp file. */
    fun saveUi() = synchronized(files) {
        // Writes a snapshot of the current flows with a copy of the picks, under the lock shared
        // with settings saves.
        files.save(UI, UiState.serializer(), UiState(_selected.value, _favorites.value, _pings.value, _onboarded.value, HashMap(picks)))
    }

    fun dismissUpdate() = updater.dismiss()

    fun installUpdate() = updater.install()

    /**
     * Built from the platform, the current settings and the session state.
     */
    fun supportReport(): String = supportReport(platform, _settings.value, state.value)

    /** ghostly:// and the service's own account links open the cabinet; false for anything else. */
    private fun openDeepLink(text: String): Boolean {
        // Anything Cabinet.linkTarget does not recognise returns false, and import goes on
        // treating it as links or a URL.
        val (section, value) = Cabinet.linkTarget(text) ?: return false
        cabinet.request(section, value)
        // CONFLATED: repeated requests before the screen reacts open the cabinet once.
        openCabinetRequests.trySend(Unit)
        return true
    }

    /**
     * Every field has a default, so a file that lacks one still decodes.
     */
    @Serializable
    private data class UiState(
        val selected: String? = null,
        val favorites: Set<String> = emptySet(),
        val pings: Map<String, Ping> = emptyMap(),
        val onboarded: Boolean = false,
        val picks: Map<String, String> = emptyMap(),
    )

    companion object {
        private const val SETTINGS = "settings.json"
        private const val UI = "ui.json"
        private const val LINKS_PROFILE = "links"
        private const val MAX_RETRIES = 2
        private const val RETRY_DELAY_MS = 1_500L
        private const val MAX_FAILOVERS = 3
        private const val GUARD_EVERY_MS = 20_000L
        private const val GUARD_MISSES = 2
        private const val STOP_WAIT_MS = 5_000L
        private const val DIRECT_PINGS = 16
        private const val EXTRA_FIRST_PORT = 10_808
        private const val UPDATE_FIRST_MS = 15_000L
        /**
         * Six hours: 6 × 60 × 60,000 = 21,600,000 ms.
         */
        private const val UPDATE_EVERY_MS = 6 * 60 * 60_000L
        /** Protocols on UDP, which a TCP connect can't probe. */
        private val UDP_PROTOCOLS = setOf("hysteria2", "hysteria", "hy2", "tuic", "wireguard")

        fun now(): Long = System.currentTimeMillis()

        /**
         * Puts one ping result in the pings. A null result (nothing measured) keeps the previous
         * reading while connected, where the tunnel may be in the probe's way; otherwise it is a failure.
         */
        fun publishPing(
            c: GhostlyController, session: VpnState, settings: AppSettings, method: PingMethod, url: String,
            previous: Map<String, Ping>, id: String, ms: Long?,
        ) {
            // Marks readings from TCP or ICMP probes as quick, as opposed to URL probes.
            val quick = method == PingMethod.TCP || method == PingMethod.ICMP
            // For example, a null result while Connected with an earlier 120 ms reading keeps that
            // reading; when not connected, or with no earlier reading, it becomes -1.
            val ping = if (ms != null) Ping(ms, now(), quick)
            else previous[id]?.takeIf { session is VpnState.Connected } ?: Ping(-1, now(), quick)
            c._pings.update { it + (id to ping) }
            // The id leaves the pinging set whatever the result.
            c._pinging.update { it - id }
        }
    }
}

/** Plays a short WAV clip once; silent where there is no audio device. */
internal fun playClip(wav: ByteArray, volume: Float) {
    // Runs on a daemon thread so it never keeps the process alive; any audio error is swallowed.
    Thread {
        runCatching {
            val clip = javax.sound.sampled.AudioSystem.getClip()
            clip.open(javax.sound.sampled.AudioSystem.getAudioInputStream(ByteArrayInputStream(wav)))
            (clip.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN) as? javax.sound.sampled.FloatControl)
                ?.let { it.value = (20 * log10(volume.coerceIn(0.01f, 1f))).coerceIn(it.minimum, it.maximum) }
            // The clip closes itself when playback stops, freeing the line without anyone waiting
            // on it.
            clip.addLineListener { if (it.type == javax.sound.sampled.LineEvent.Type.STOP) clip.close() }
            clip.start()
        }
    }.apply { isDaemon = true }.start()
}
