/*
 * Runs SettingsScreen over controllers from desktopController, with a temporary data directory,
 * the cores in stubs, and update and ping addresses pointed at DEAD. Tests walk the menus through
 * open and act on a row or dialog. They then check the controller's settings, the global L10n
 * language or, for the extra proxy, a real SOCKS5 exchange over loopback.
 */
package app.ghostly.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.ghostly.core.GhostlyController
import app.ghostly.core.vpn.VpnState
import app.ghostly.desktopController
import app.ghostly.i18n.L10n
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Settings tab over the controller as the program builds it, with the stand-in xray from stubs/. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    private val dir: File = Files.createTempDirectory("ghostly-settings").toFile()
    private val live = mutableListOf<GhostlyController>()

    init {
        System.setProperty("ghostly.dataDir", dir.path)
        System.setProperty("ghostly.coreDir", File("stubs").absolutePath)
        // Nothing may leave the machine: the update source is a closed loopback port (pings too, below).
        System.setProperty("ghostly.updates", "$DEAD/release.json")
    }

    private fun controller(): GhostlyController {
        // Each new controller goes into live for teardown, and its ping address is moved to DEAD
        // as well.
        return desktopController().also { live += it; it.updateSettings { s -> s.copy(pingUrl = "$DEAD/generate_204") } }
    }

    @AfterTest
    fun done() {
        // The language test switches L10n to English globally, so Russian is reloaded for the
        // tests that follow.
        runBlocking { live.forEach { it.stop() }; L10n.load("ru") }
        dir.deleteRecursively()
    }

    /**
     * Each row is scrolled into view and clicked in the given order, so a list of rows walks down
     * through nested pages.
     */
    private fun ComposeUiTest.open(vararg rows: String) = rows.forEach { onNodeWithText(it).performScrollTo().performClick() }

    @Test
    fun mainToggleSurvivesARestart() = runComposeUiTest {
        val c = controller()
        setContent { SettingsScreen(c) }
        open("Автоподключение")
        assertTrue(c.settings.value.autoConnect)
        // A second controller over the same data directory must read the toggle back, which shows
        // that it was written to disk.
        assertTrue(controller().settings.value.autoConnect, "read back from settings.json")
    }

    @Test
    fun languageRowSwitchesTheUiLanguage() = runComposeUiTest {
        val c = controller()
        setContent { SettingsScreen(c) }
        open("Язык", "🇬🇧  English")
        // The language change lands asynchronously, so the test polls L10n before checking the
        // stored setting.
        waitUntil(timeoutMillis = 5_000) { L10n.language == "en" }
        assertEquals("en", c.settings.value.language)
    }

    @Test
    fun addAppDialogTakesOnlyAnExistingFile() = runComposeUiTest {
        val c = controller()
        // This executable file exists on disk and serves the accepted case below.
        val exe = File(dir, "tool.exe").apply { writeText("#!/bin/sh\n"); setExecutable(true) }
        setContent { SettingsScreen(c) }
        open("Маршрутизация", "Приложения", "Добавить программу")
        onNode(hasSetTextAction()).performTextInput(File(dir, "missing.exe").path)
        onNodeWithText("Добавить").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Укажи полный путь к существующему файлу .exe.").fetchSemanticsNodes().isNotEmpty() }
        // The missing path is refused with a message and leaves the stored paths empty.
        assertTrue(c.settings.value.customAppPaths.isEmpty())
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput(exe.path)
        onNodeWithText("Добавить").performClick()
        waitUntil(timeoutMillis = 5_000) { c.settings.value.customAppPaths.isNotEmpty() }
        // Only the file name is stored, not the full path, and it goes into both customAppPaths
        // and splitApps.
        assertEquals(setOf(exe.name), c.settings.value.customAppPaths)
        assertEquals(setOf(exe.name), c.settings.value.splitApps)
        onNodeWithText(exe.name).assertExists()
    }

    @Test
    fun extraProxyAddedOnProxyPageListensAfterConnect() = runComposeUiTest {
        val c = controller()
        c.import("vless://0b6f2a4e-8d1c-4f3a-9b7e-2c5d1e0f9a31@127.0.0.1:1?type=tcp&security=none#Link")
        setContent { SettingsScreen(c) }
        open("Дополнительные прокси", "Добавить SOCKS5")
        // Adding SOCKS5 creates exactly one extra proxy, since single() would fail otherwise; its
        // port is where the socket below connects.
        val port = c.settings.value.extraProxies.single().port
        runBlocking { c.connect() }
        assertTrue(c.state.value is VpnState.Connected, "${c.state.value}")
        onNodeWithText("Слушает").assertExists()
        ServerSocket(0).use { target ->
            Socket("127.0.0.1", port).use { s ->
                s.soTimeout = 5_000
                // This is the SOCKS5 greeting: version 5, one method offered, and method 0,
                // meaning no authentication.
                s.getOutputStream().write(byteArrayOf(5, 1, 0))
                assertEquals(listOf<Byte>(5, 0), s.getInputStream().readNBytes(2).toList(), "no-auth SOCKS5 greeting")
                s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (target.localPort shr 8).toByte(), target.localPort.toByte()))
                // An IPv4 reply is ten bytes long, and its first two bytes are version 5 and
                // status 0 for success.
                assertEquals(listOf<Byte>(5, 0), s.getInputStream().readNBytes(10).take(2), "CONNECT granted")
                target.soTimeout = 5_000
                // An accept within the 5 s timeout proves that the proxy opened a connection to
                // the target; a timeout fails the test instead of hanging it.
                target.accept().close()
            }
        }
    }

    private companion object {
        const val DEAD = "http://127.0.0.1:9"
    }
}
