/*
 * The UI root: theme, ambient clock and hover sound, the night backdrop, the four tabs with their
 * screens, toasts, back to Home, the cabinet routing and the onboarding with its cabinet sheet.
 * The effects are the pieces in this package (ToastEvents, CabinetOpenWatcher, OnboardingCabinet,
 * AutoConnectCheck, AmbientSound, ShownTabSync, TabPeekWatcher, the Sheet* pieces); the accessors
 * below are the state reads and writes they share with the root.
 */
package app.ghostly.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animate
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.PredictiveBackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.playClip
import app.ghostly.core.model.AppSettings
import app.ghostly.resources.Res
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.LocalAmbientTime
import app.ghostly.ui.components.LocalHoverSound
import app.ghostly.ui.components.NightScene
import app.ghostly.ui.components.NightState
import app.ghostly.ui.components.OrbState
import app.ghostly.ui.components.rememberAmbientTime
import app.ghostly.ui.screens.HomeScreen
import app.ghostly.ui.screens.ServersScreen
import app.ghostly.ui.screens.SettingsScreen
import app.ghostly.ui.screens.cabinet.CabinetScreen
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.GhostTheme
import app.ghostly.ui.theme.Motion
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Collects the controller's settings, onboarding flag and connection state, keeps the picked tab,
 * drawn tab, back peek, toast and cabinet flags as remembered state, and hands that state to
 * effect pieces that each run in their own effect. Before onboarding it draws OnboardingScreen
 * with the cabinet in an OverlaySheet; after it, the Tabs under a predictive back handler. The
 * toast host is drawn on top in both cases.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GhostlyApp(controller: GhostlyController) {
    // settings and onboarded are kept as State objects, not unwrapped values, so the pieces they
    // are passed to can read the latest value later rather than one captured when their effect
    // started.
    val settings = controller.settings.collectAsState()
    val onboarded = controller.onboarded.collectAsState()
    val state by controller.state.collectAsState()
    // tab is the tab the user picked; shownTab is the one whose screen and night page are drawn,
    // and it is handed to ShownTabSync, which restarts on every change of tab, so the two can
    // differ for a while.
    val tab = remember { mutableStateOf(Tab.HOME) }
    val shownTab = remember { mutableStateOf(Tab.HOME) }
    // Back-gesture progress; 0 is rest, and Tabs shifts, shrinks and fades the page in proportion
    // to it.
    val tabPeek = remember { mutableFloatStateOf(0f) }
    val toast = remember { mutableStateOf<String?>(null) }
    // cabinetOverlay opens the cabinet sheet over onboarding; both flags are handed to
    // CabinetOpenWatcher and OnboardingCabinet.
    val cabinetForced = remember { mutableStateOf(false) }
    val cabinetOverlay = remember { mutableStateOf(false) }
    val night = remember { NightState() }
    // Nothing reports a ban yet, so the ban ambient stays off.
    val banned: String? = null

    // An effect keyed on Unit runs once for the life of this composition; one keyed on values is
    // cancelled and relaunched whenever a key changes, so flipping autoConnect relaunches
    // AutoConnectCheck and any change to banned, sounds or volume relaunches AmbientSound.
    LaunchedEffect(Unit) { ToastEvents(controller, toast).run() }
    LaunchedEffect(Unit) { CabinetOpenWatcher(controller, cabinetForced, tab, cabinetOverlay).run() }
    // Keyed on the onboarding flag, so OnboardingCabinet runs again once onboarding finishes.
    LaunchedEffect(isOnboarded(onboarded)) { OnboardingCabinet(onboarded, cabinetOverlay, cabinetForced, tab).run() }
    LaunchedEffect(currentSettings(settings).autoConnect) { AutoConnectCheck(controller, settings).run() }
    LaunchedEffect(banned, currentSettings(settings).sounds, currentSettings(settings).soundVolume) {
        AmbientSound(banned, controller, settings).run()
    }
    // The value AmbientStopOnDispose returns is the dispose handler, so its cleanup runs when
    // GhostlyApp leaves the composition.
    DisposableEffect(Unit) { AmbientStopOnDispose(controller) }
    LaunchedEffect(currentTab(tab)) { ShownTabSync(controller, tab, shownTab).run() }

    // The clip is read once; until it arrives, or if reading fails, hoverWav stays null.
    val hoverWav = remember { mutableStateOf<ByteArray?>(null) }
    LaunchedEffect(Unit) { hoverWav.value = runCatching { Res.readBytes("files/hover.wav") }.getOrNull() }
    val sounds = currentSettings(settings).sounds
    val volume = currentSettings(settings).soundVolume
    // hover is null while the clip is missing or sounds are off, otherwise a lambda playing the
    // clip at the current volume; keying on all three rebuilds it, so LocalHoverSound readers get
    // a new value whenever any of them changes.
    val hover = remember(sounds, volume, hoverWav.value) {
        hoverWav.value?.takeIf { sounds }?.let { wav -> { playClip(wav, volume) } }
    }

    // The settings accent is a packed ARGB value turned into a Compose Color, so changing it
    // retints the whole theme.
    GhostTheme(accent = Color(currentSettings(settings).accent.argb)) {
        // One ticking clock is created here and shared with every descendant through
        // LocalAmbientTime.
        CompositionLocalProvider(LocalAmbientTime provides rememberAmbientTime(), LocalHoverSound provides hover) {
            // The backdrop's page is the drawn tab, not the picked one, so it moves together with
            // the screen.
            NightScene(night, OrbState.of(state), page = currentShownTab(shownTab), Modifier.fillMaxSize()) {
                if (!isOnboarded(onboarded)) {
                    OnboardingScreen(controller)
                    // Dragging or flinging the sheet to hidden calls the close lambda, which
                    // clears cabinetOverlay.
                    OverlaySheet(isCabinetOverlay(cabinetOverlay), { setCabinetOverlay(cabinetOverlay, false) }) {
                        Text(Tab.ACCOUNT.title, color = Ghost.colors.ink, style = MaterialTheme.typography.titleMedium)
                        CabinetScreen(controller, wide = false)
                    }
                } else {
                    // Back off Home: the peek follows the gesture, a finished one goes Home.
                    PredictiveBackHandler(enabled = currentTab(tab) != Tab.HOME) { progress ->
                        TabPeekWatcher(tabPeek, tab).run(progress)
                    }
                    // Tabs gets the picked tab as state it may read and set, but the drawn tab
                    // only as a plain value.
                    Tabs(controller, tab, currentShownTab(shownTab), tabPeek)
                }
                // Drawn last, so the toast lies above the tabs and the onboarding sheet.
                ToastHost(currentToast(toast))
            }
        }
    }
}

/** The tab bar (at the bottom, or at the side when wide) and the shown tab's screen. */
@Composable
private fun Tabs(controller: GhostlyController, tab: MutableState<Tab>, shown: Tab, peek: MutableFloatState) {
    // At 840 dp or wider the bar is a 96 dp column on the left; narrower, it is a row below the
    // page.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 840.dp
        // One page lambda serves both layouts, so the screen and its peek transform are defined
        // once.
        val page: @Composable (Modifier) -> Unit = { m ->
            Box(m.graphicsLayer {
                // peek is read inside graphicsLayer, so gesture progress only redraws the layer
                // without recomposing the screen. At p = 0.5 the page moves 24 dp right, scales to
                // 0.97 and fades to 0.85.
                val p = peek.floatValue
                translationX = p * 48.dp.toPx()
                scaleX = 1f - p * 0.06f
                scaleY = 1f - p * 0.06f
                alpha = 1f - p * 0.3f
            }) {
                // The screen follows the drawn tab; Home's servers button sets the picked tab, and
                // the screen changes once shownTab follows it.
                when (shown) {
                    Tab.HOME -> HomeScreen(controller, onOpenServers = { setTab(tab, Tab.SERVERS) })
                    Tab.SERVERS -> ServersScreen(controller)
                    // Only the account screen is told which layout is in use.
                    Tab.ACCOUNT -> CabinetScreen(controller, wide)
                    Tab.SETTINGS -> SettingsScreen(controller)
                }
            }
        }
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxHeight().width(96.dp).background(Ghost.colors.plate).padding(vertical = 24.dp)) {
                    // Both bars list Tab.entries in declaration order; a tap sets the picked tab.
                    Tab.entries.forEach { TabItem(it, currentTab(tab) == it, Modifier.fillMaxWidth()) { setTab(tab, it) } }
                }
                page(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the page the height left after the bar is measured.
                page(Modifier.weight(1f).fillMaxWidth())
                Row(Modifier.fillMaxWidth().background(Ghost.colors.plate).padding(vertical = 6.dp)) {
                    Tab.entries.forEach { TabItem(it, currentTab(tab) == it, Modifier.weight(1f)) { setTab(tab, it) } }
                }
            }
        }
    }
}

/**
 * One bar entry, icon over label, tinted accent when selected and ink3 otherwise; selectable with
 * Role.Tab exposes the selected state to accessibility services.
 */
@Composable
private fun TabItem(tab: Tab, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Ghost.colors
    val tint = if (selected) c.accent else c.ink3
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).selectable(selected, role = Role.Tab, onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The when has no else, so adding a Tab entry stops compiling until it has an icon here,
        // and in the page switch above.
        val icon = when (tab) {
            Tab.HOME -> Icons.Rounded.Home
            Tab.SERVERS -> Icons.Rounded.Public
            Tab.ACCOUNT -> Icons.Rounded.Person
            Tab.SETTINGS -> Icons.Rounded.Settings
        }
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.height(4.dp))
        Text(tab.title, color = tint, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
    }
}

/** The current toast, over the tab bar. */
@Composable
private fun ToastHost(text: String?) {
    // last keeps the most recent non-null text, so when text turns null the fade-out still shows
    // the message instead of an empty bubble.
    val last = remember { mutableStateOf("") }
    if (text != null) last.value = text
    // The 96 dp bottom padding lifts the toast clear of the bottom bar in the narrow layout.
    Box(Modifier.fillMaxSize().padding(bottom = 96.dp, start = 24.dp, end = 24.dp), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(text != null, enter = fadeIn(), exit = fadeOut()) {
            Text(
                last.value,
                Modifier.clip(RoundedCornerShape(16.dp)).background(Ghost.colors.surface3).padding(horizontal = 18.dp, vertical = 12.dp),
                color = Ghost.colors.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A bottom sheet over the screen, which stays usable above it: opens from hidden to half height,
 * follows drags (and the inner list's leftovers), settles at full, half or hidden on release;
 * hidden calls [onClose].
 */
@Composable
private fun OverlaySheet(open: Boolean, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Offsets are pixels from the top: 0 is full, half is half the box height and hidden is the
    // whole height, just below the screen. For a 1000 px box the stops are 0, 500 and 1000.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val hidden = constraints.maxHeight.toFloat()
        val half = hidden / 2f
        // off starts at hidden, so the first open moves up from below the screen.
        val off = remember { mutableFloatStateOf(hidden) }
        val shown = remember { mutableStateOf(false) }
        // settling holds the running settle animation; the drag below and animateTo cancel it
        // first, so a new move does not fight an old one over off.
        val settling = remember { mutableStateOf<Job?>(null) }
        val scope = rememberCoroutineScope()
        // Relaunched whenever open flips; SheetOpenSettle gets every piece of sheet state it may
        // move.
        LaunchedEffect(open) { SheetOpenSettle(open, hidden, half, shown, off, scope, settling).run() }
        // While the sheet is not shown nothing is composed, so content leaves the composition and
        // loses its remembered state.
        if (!isSheetShown(shown)) return@BoxWithConstraints
        // Both handlers are remembered per height, so a resize rebuilds them with the new stops;
        // off itself is not reset by a resize.
        val nested = remember(hidden) { SheetNestedScroll(off, settling, hidden, half, onClose, scope) }
        val fling = remember(hidden) { SheetFlingSettle(half, hidden, onClose, off, scope, settling) }
        Column(
            Modifier.fillMaxSize()
                .offset { IntOffset(0, sheetOffset(off).roundToInt()) }
                .nestedScroll(nested)
                .draggable(
                    rememberDraggableState { d ->
                        settlingJob(settling)?.cancel()
                        // Drags add raw pixel deltas, clamped between full and hidden; reaching
                        // hidden by dragging alone does not close the sheet.
                        setSheetOffset(off, (sheetOffset(off) + d).coerceIn(0f, hidden))
                    },
                    Orientation.Vertical,
                    onDragStopped = { v -> fling.run(v) },
                )
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Ghost.colors.surface1),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.padding(10.dp).size(40.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(Ghost.colors.ink4))
            content()
        }
    }
}

/** Release speed (px/s) above which a fling moves the sheet to the next stop. */
private const val FLING = 800f

/** Settles the sheet at full (0), [half] or [hidden]: a fling goes one stop its way, else the nearest. */
internal fun settle(
    half: Float, hidden: Float, onClose: () -> Unit, off: MutableFloatState,
    scope: CoroutineScope, settling: MutableState<Job?>, velocity: Float,
) {
    // Stops run from full to hidden; the 1 px margins below keep a sheet resting on a stop from
    // choosing that same stop again.
    val stops = listOf(0f, half, hidden)
    val now = sheetOffset(off)
    // A slow release picks the nearest stop and ties go to the earlier one: with half 500, now 250
    // settles at 0.
    val target = when {
        // Upward fling (negative velocity): with half 500 and now 520 the stops below 519 are 0
        // and 500, so 500; from now 500, 500 is not below 499, so 0.
        velocity < -FLING -> stops.lastOrNull { it < now - 1f } ?: 0f
        // Downward fling: from now 500 the first stop above 501 is hidden (1000); from hidden
        // there is none, so hidden again.
        velocity > FLING -> stops.firstOrNull { it > now + 1f } ?: hidden
        else -> stops.minBy { abs(it - now) }
    }
    // onClose runs only after the animation reaches hidden; a cancelled animation never calls it.
    animateTo(scope, settling, off, target) { if (target == hidden) onClose() }
}

/** Animates the sheet offset to [target] in a job stored in [settling] (cancelling the last), then [onEnd]. */
internal fun animateTo(
    scope: CoroutineScope, settling: MutableState<Job?>, off: MutableFloatState, target: Float, onEnd: () -> Unit = {},
) {
    // Cancelling first leaves one animation per sheet; the new one starts from the current offset,
    // so an interrupted move carries on from where it stopped.
    settlingJob(settling)?.cancel()
    settling.value = scope.launch {
        // animate reports each frame's value; writing it to off moves the sheet through the offset
        // lambda, which reads it at layout time without recomposing.
        animate(sheetOffset(off), target, animationSpec = Motion.quick(280)) { v, _ -> setSheetOffset(off, v) }
        // Reached only when the animation completes, since cancellation ends the coroutine inside
        // animate.
        onEnd()
    }
}

// ---- the root's state, read and written by the pieces ----

internal fun currentSettings(settings: State<AppSettings>): AppSettings = settings.value
/**
 * Each accessor reads or writes one holder's value and nothing more; the root and the pieces share
 * state through these names.
 */
internal fun currentTab(tab: MutableState<Tab>): Tab = tab.value
internal fun setTab(tab: MutableState<Tab>, value: Tab) { tab.value = value }
internal fun currentShownTab(shownTab: MutableState<Tab>): Tab = shownTab.value
internal fun setShownTab(shownTab: MutableState<Tab>, value: Tab) { shownTab.value = value }
/**
 * Nothing clamps the peek; Tabs applies whatever value it is given.
 */
internal fun setTabPeek(tabPeek: MutableFloatState, value: Float) { tabPeek.floatValue = value }
internal fun currentToast(toast: MutableState<String?>): String? = toast.value
internal fun setToast(toast: MutableState<String?>, value: String?) { toast.value = value }
internal fun isOnboarded(onboarded: State<Boolean>): Boolean = onboarded.value
internal fun isCabinetOverlay(overlay: MutableState<Boolean>): Boolean = overlay.value
internal fun setCabinetOverlay(overlay: MutableState<Boolean>, value: Boolean) { overlay.value = value }
internal fun setCabinetForced(forced: MutableState<Boolean>, value: Boolean) { forced.value = value }
/**
 * The sheet offset in pixels from the top, the same value OverlaySheet, settle and animateTo move.
 */
internal fun sheetOffset(off: MutableFloatState): Float = off.floatValue
internal fun setSheetOffset(off: MutableFloatState, value: Float) { off.floatValue = value }
internal fun settlingJob(settling: MutableState<Job?>): Job? = settling.value
internal fun isSheetShown(shown: MutableState<Boolean>): Boolean = shown.value
internal fun setSheetShown(shown: MutableState<Boolean>, value: Boolean) { shown.value = value }
