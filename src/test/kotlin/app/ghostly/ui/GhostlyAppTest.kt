/*
 * Drives the whole GhostlyApp UI on the desktop test host against controllers from
 * desktopController. The DoH, update, cabinet and report addresses all point at the base URL of
 * the hosts.py process, and the init block sets them before any controller is built. Each
 * controller is kept in live so teardown can stop it. The virtual clock only moves by hand, so
 * every test waits through until, which advances 100 ms per step while polling real backend state.
 * It reads the screen through shows and tab, which do not throw.
 */
package app.ghostly.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.backhandler.LocalCompatNavigationEventDispatcherOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import app.ghostly.StandIn
import app.ghostly.core.GhostlyController
import app.ghostly.core.vpn.LoopbackAuthenticator
import app.ghostly.core.vpn.VpnState
import app.ghostly.desktopController
import app.ghostly.ui.components.AmbientMotion
import androidx.navigationevent.DirectNavigationEventInput
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

/** The root and the Home tab with the controller as the program builds it, over the stand-in cores and hosts. */
@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class GhostlyAppTest {
    private val hosts = StandIn("hosts.py")
    private val base = hosts.base
    private val dir: File = Files.createTempDirectory("ghostly-ui").toFile()
    /**
     * Every controller built by controller() is kept here so that done() can stop it even when a
     * test fails midway.
     */
    private val live = mutableListOf<GhostlyController>()

    init {
        System.setProperty("ghostly.dataDir", dir.path)
        System.setProperty("ghostly.doh", "$base/dns-query?type=A&name=")
        System.setProperty("ghostly.updates", "$base/update/release.json")
        System.setProperty("ghostly.cabinet", base)
        System.setProperty("ghostly.reports", base)
        LoopbackAuthenticator.install()
    }

    /**
     * This sets ghostly.coreDir on every call, so the default resets it after a test that passed
     * another directory. Settings then send pings to the hosts process and turn sounds off.
     */
    private fun controller(coreDir: File = File("stubs")): GhostlyController {
        System.setProperty("ghostly.coreDir", coreDir.absolutePath)
        return desktopController().also {
            live += it
            it.updateSettings { s -> s.copy(pingUrl = "$base/generate_204", sounds = false) }
        }
    }

    @AfterTest
    fun done() {
        runBlocking { live.forEach { it.stop() } }
        // app() switches AmbientMotion off globally, so it is switched back on here for later
        // tests.
        AmbientMotion.visible.value = true
        hosts.process.destroy()
        dir.deleteRecursively()
    }

    /** The scene animates every frame and never goes idle: time moves by hand while [cond] waits on the real backends. */
    private fun ComposeUiTest.until(what: String, cond: () -> Boolean) {
        // The deadline uses wall-clock time because mainClock only moves when this loop advances
        // it.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            mainClock.advanceTimeBy(100)
            // The short real sleep gives backend threads time to change the state that cond reads.
            Thread.sleep(20)
        }
    }

    /**
     * This returns false instead of throwing when nothing matches, so it can serve as a polling
     * condition.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Text alone can also match other nodes, such as the cabinet sheet showing "Аккаунт". The Tab
     * role limits the match to the tab itself.
     */
    private fun ComposeUiTest.tab(title: String) =
        onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Back as the window gives it (Esc or a gesture), through the scene's navigation dispatcher. */
    private val back = DirectNavigationEventInput()

    private fun ComposeUiTest.app(c: GhostlyController) {
        mainClock.autoAdvance = false
        AmbientMotion.visible.value = false
        setContent {
            val dispatcher = LocalCompatNavigationEventDispatcherOwner.current!!.navigationEventDispatcher
            // Keying the effect on the dispatcher registers back once per dispatcher and removes
            // it when the content leaves, so back.backCompleted() reaches the app.
            DisposableEffect(dispatcher) {
                dispatcher.addInput(back)
                onDispose { dispatcher.removeInput(back) }
            }
            GhostlyApp(c)
        }
        // One 100 ms step lets the first frame compose before any assertion runs.
        mainClock.advanceTimeBy(100)
    }

    @Test
    fun tabsSwitchAToastShowsAndBackGoesHome() = runDesktopComposeUiTest(420, 760) {
        val c = controller().apply { finishOnboarding() }
        app(c)
        tab("Главная").assertIsSelected()
        tab("Настройки").performClick()
        mainClock.advanceTimeBy(100)
        tab("Настройки").assertIsSelected()

        // The second toast is queued behind the first rather than replacing it.
        c.toast("Первое")
        c.toast("Второе")
        until("the first toast") { shows("Первое") }
        // 3300 ms of virtual time lets the first toast leave; the queued one then appears without
        // further input.
        mainClock.advanceTimeBy(3300)
        until("the queued toast") { shows("Второе") && !shows("Первое") }

        // Back is sent on the UI thread, and from Settings it returns to Home.
        runOnUiThread { back.backCompleted() }
        mainClock.advanceTimeBy(100)
        tab("Главная").assertIsSelected()
    }

    @Test
    fun openCabinetOverlaysOnboardingThenOpensTheAccountTab() = runDesktopComposeUiTest(420, 760) {
        val c = controller()
        app(c)
        // Without finishOnboarding, the onboarding screen is showing with its start button.
        onNodeWithText("Начать").assertExists()
        c.import("ghostly://cabinet")
        // The cabinet link opens its sheet above onboarding instead of waiting for onboarding to
        // end.
        until("the cabinet sheet over onboarding") { shows("Аккаунт") }
        c.finishOnboarding()
        // assertIsSelected throws until the tab is picked, so runCatching turns it into a poll.
        until("the Account tab") { runCatching { tab("Аккаунт").assertIsSelected() }.isSuccess }
    }

    @Test
    fun homeSwitchConnectsAndDisconnects() = runDesktopComposeUiTest(420, 760) {
        val c = controller().apply { finishOnboarding() }
        // The subscription is imported before the UI is composed; a selected server appears once
        // it has loaded.
        c.import("$base/sub/demo")
        app(c)
        until("a selected server") { c.selectedServer() != null }
        onNodeWithText("Не подключено").assertExists()
        onNodeWithText("Подключить").performClick()
        until("connected") { shows("Подключено") && shows("Отключить") }
        onNodeWithText("Отключить").performClick()
        until("disconnected") { shows("Не подключено") && shows("Подключить") }
    }

    @Test
    fun failedConnectShowsRetryWithTheReason() = runDesktopComposeUiTest(420, 760) {
        // The cores directory is empty, and the test expects the connection to fail.
        val c = controller(coreDir = File(dir, "no-cores").apply { mkdirs() })
        // With reconnect and failover off, the state stays Failed, so its message can be read.
        c.updateSettings { it.copy(autoReconnect = false, autoFailover = false) }
        c.finishOnboarding()
        c.import("$base/sub/demo")
        app(c)
        until("a selected server") { c.selectedServer() != null }
        onNodeWithText("Подключить").performClick()
        until("the failure") { shows("Повторить") }
        val reason = (c.state.value as VpnState.Failed).message
        mainClock.advanceTimeBy(3300) // the failure's toast ends; the reason stays on Home
        until("the reason") { shows("Не удалось подключиться") && shows(reason) }
    }
}
