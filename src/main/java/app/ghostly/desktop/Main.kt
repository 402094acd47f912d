/*
 * Boots the desktop app: it claims a single-instance lock, builds the dual-core backend and
 * controller, and may relaunch itself elevated, then hands off to a Compose application with a
 * window and a tray. Later launches relay their arguments to the running copy, which imports any
 * link and raises the window through either the published show function or the raise counter.
 * Quitting always goes through quit(), which stops the tunnel before exiting. The run/resume
 * marker file carries a connected state across a self-update relaunch.
 */
package app.ghostly.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.mihomo.DualCoreBackend
import app.ghostly.core.vpn.LoopbackAuthenticator
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import app.ghostly.ui.GhostlyApp
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters: the lock must be won before any backend or controller is built, and the
 * controller must exist before composition starts.
 */
fun main(args: Array<String>) {
    configureDesktopRendering()
    LoopbackAuthenticator.install()

    val platform = DesktopPlatform()

    // A second launch relays its arguments here: import the link it carried,
    // then raise the window.
    var controller: GhostlyController? = null
    // Compose-observable counter; each increment asks WindowActivationEffect to bring the window
    // forward when no show function is published yet.
    val raise = androidx.compose.runtime.mutableIntStateOf(0)
    // Holds the composed show function, set by a SideEffect and cleared on dispose, so the relay
    // callback can reach composition state from outside it.
    val showWindow = java.util.concurrent.atomic.AtomicReference<(() -> Unit)?>(null)
    // Returns false when another instance already holds the lock; the callback's work is posted to
    // the Swing event thread before it touches the controller or Compose state.
    val first = SingleInstance.acquire(platform.dataDir, args) { relayed ->
        SwingUtilities.invokeLater {
            // The first argument not starting with "--" is treated as an import payload; a relay
            // that arrives before the controller is assigned drops the import but still raises the
            // window.
            relayed.firstOrNull { !it.startsWith("--") }
                ?.let { payload -> controller?.import(payload) }
            // Before the window exists, bump the counter WindowActivationEffect watches.
            showWindow.get()?.invoke() ?: run { raise.intValue += 1 }
        }
    }
    if (!first) return // handed off to the running instance

    // Installed (non-portable) builds register the URL scheme.
    if (!platform.portable) SingleInstance.registerUrlScheme()

    val xray = DesktopXrayBackend(platform)
    // The mihomo backend is given the xray backend, and DualCoreBackend then switches between the
    // two.
    val mihomo = DesktopMihomoBackend(platform, xray)
    val backend = DualCoreBackend(xray, mihomo)
    // Windows: the kill switch follows whichever core is active.
    if (hostOs == HostOs.WINDOWS) {
        // The executable is supplied as a lambda, so each call reads backend.onMihomo again and
        // targets the core that is active at that moment.
        platform.killSwitch = WindowsKillSwitch(
            platform.dataDir,
            {
                if (backend.onMihomo) mihomo.exe
                else File(xray.coreDir, DesktopXrayBackend.exeName)
            },
            xray::isElevated,
            // With mihomo in front of xray, xray makes the connection to the server: allowed too.
            { File(xray.coreDir, DesktopXrayBackend.exeName).takeIf { backend.onMihomo && mihomo.inFront } },
        )
    }

    // Windows: when the saved settings ask for TUN mode, relaunch elevated
    // through UAC and let that copy take over.
    val exe = ProcessHandle.current().info().command().orElse("")
    // Only the packaged executable that is not already elevated and was not started with
    // --elevated gets this check, so the elevated copy cannot loop back into it.
    if (hostOs == HostOs.WINDOWS &&
        exe.endsWith("Ghostly.exe", ignoreCase = true) &&
        !args.contains("--elevated") &&
        !xray.isElevated()
    ) {
        // Settings are plain JSON in our dir — read before the controller exists.
        val preferTun = runCatching {
            // Spaces are stripped before the substring test, so "desktopMode": "TUN" also matches;
            // a missing or unreadable file counts as no TUN preference.
            File(platform.dataDir, "settings.json").readText()
        }.getOrDefault("").replace(" ", "").contains("\"desktopMode\":\"TUN\"")
        if (preferTun) {
            val elevated = runCatching {
                val cmd = buildString {
                    append("Start-Process -FilePath '")
                    // A single quote is doubled to escape it inside a PowerShell single-quoted
                    // string.
                    append(exe.replace("'", "''"))
                    append("' -Verb RunAs -ArgumentList ")
                    // Each argument is quoted and the list is comma-joined for -ArgumentList, with
                    // --elevated appended; for example, args [x] becomes 'x','--elevated'.
                    append((args.toList() + "--elevated").joinToString(",") { "'${it.replace("'", "''")}'" })
                }
                // A zero exit code from powershell counts as a successful handoff; any exception
                // or other code leaves this copy running unelevated.
                ProcessBuilder("powershell", "-NoProfile", "-WindowStyle", "Hidden", "-Command", cmd)
                    .start().waitFor() == 0
            }.getOrDefault(false)
            if (elevated) {
                // The elevated copy took over; don't leave a second instance holding the lock.
                SingleInstance.release()
                return
            }
        }
    }

    // It is assigned to controller right away, so relayed links from now on reach import().
    val c = GhostlyController(platform, backend)
    controller = c
    // Installing a downloaded update hands off to the Windows script, then quits for it.
    c.updater.installer = updateInstaller(platform.dataDir) { platform.quitForUpdate?.invoke() }
    // Seed the UI language before any window composes.
    kotlinx.coroutines.runBlocking { L10n.load(c.settings.value.language) }
    // Deep link passed on the command line — import it up front.
    args.firstOrNull { !it.startsWith("--") }?.let { c.import(it) }
    // Autostart (when the user enabled start on boot) or post-update resume
    // → auto-connect. The resume marker is honored exactly once.
    val autostart = args.contains("--autostart")
    val resumeAfterUpdate = takeResumeMarker(platform.dataDir)
    // Autostart alone only connects when startOnBoot is saved as true; a resume marker connects
    // regardless of launch flags.
    if ((autostart && c.settings.value.startOnBoot) || resumeAfterUpdate) {
        kotlinx.coroutines.runBlocking { c.connect() }
    }

    // Tray/taskbar icon — the bundled ghostly.png.
    val icon = DesktopPlatform::class.java.classLoader
        .getResourceAsStream("ghostly.png")
        ?.use { ImageIO.read(it) }
        ?.let { BitmapPainter(it.toComposeImageBitmap()) }

    application {
        val vpnState by c.state.collectAsState()
        val windowState = androidx.compose.ui.window.rememberWindowState(
            size = DpSize(1180.dp, 780.dp),
            position = androidx.compose.ui.window.WindowPosition(androidx.compose.ui.Alignment.Center),
        )
        // Start hidden only on an autostart launch (the tray icon is the handle).
        val visibleState = androidx.compose.runtime.remember { mutableStateOf(!autostart) }
        var visible by visibleState
        // Raw AWT window, used to bring the window back from the tray or a second launch.
        val awtWindow = androidx.compose.runtime.remember {
            java.util.concurrent.atomic.AtomicReference<java.awt.Window?>(null)
        }

        // Re-runs whenever raise changes and shows the window through the visible setter and the
        // captured AWT window.
        WindowActivationEffect(raise.intValue, windowState, { visible = true }, awtWindow::get)
        LaunchedEffect(visible, windowState.isMinimized) {
            syncAmbientVisible(windowState, visibleState)
        }
        val trayState = rememberTrayState()
        // Shown once: the first time the user hides Ghostly to the tray.
        val sawHideHint = androidx.compose.runtime.remember { mutableStateOf(false) }
        val appScope = rememberCoroutineScope()
        // Guards against running the quit sequence twice.
        val quitting = androidx.compose.runtime.remember { mutableStateOf(false) }

        // Stop the VPN first, THEN exit — closing alone would orphan the tunnel.
        fun quit() {
            // The flag is set synchronously, so a second quit() from the tray, window close or
            // update path returns before launching another stop.
            if (quitting.value) return
            quitting.value = true
            appScope.launch {
                try {
                    // stop() runs off the UI thread; finally guarantees exitApplication even when
                    // stopping throws.
                    withContext(Dispatchers.IO) { c.stop() }
                } finally {
                    exitApplication()
                }
            }
        }

        fun show() {
            restoreWindow(windowState, { visible = true }, awtWindow::get)
        }

        // Republished after every successful composition so the relay callback always calls the
        // current show().
        SideEffect { showWindow.set(::show) }

        // Native Windows tray; null elsewhere → the Compose Tray below.
        // Its labels are pushed on every render.
        val isUp = vpnState is VpnState.Connected
        // Rebuilt on every recomposition, so labels and tooltip follow the connection state.
        val trayLabels = TrayLabels(
            tr("Открыть Ghostly"),
            if (isUp) tr("Отключить") else tr("Подключить"),
            tr("Выход"),
            if (isUp) tr("Ghostly — защищено") else "Ghostly",
        )
        // Created once with the first labels; later label changes arrive through update() below. A
        // null result selects the Compose tray.
        val nativeTray = androidx.compose.runtime.remember {
            WindowsTray.create(trayLabels, ::show, { c.toggle() }, ::quit)
        }
        androidx.compose.runtime.DisposableEffect(nativeTray) {
            // Clearing showWindow makes later relays fall back to the raise counter.
            onDispose { nativeTray?.close(); showWindow.set(null) }
        }
        SideEffect { nativeTray?.update(trayLabels) }

        LaunchedEffect(Unit) {
            watchUpdateOffers(c, nativeTray, trayState)
        }

        // Self-update relaunch: mark a connected tunnel so the successor
        // auto-reconnects (per run/resume above), then quit.
        platform.quitForUpdate = {
            if (c.state.value is VpnState.Connected) writeResumeMarker(platform.dataDir)
            SwingUtilities.invokeLater { quit() }
        }

        // Compose Tray only when there's no native tray.
        if (nativeTray == null && icon != null) {
            // Requires the bundled icon; without both a native tray and an icon, no tray is shown.
            Tray(
                icon = icon,
                state = trayState,
                tooltip = if (vpnState is VpnState.Connected) tr("Ghostly — защищено") else "Ghostly",
                onAction = ::show,
                menu = {
                    val isConnected = vpnState is VpnState.Connected
                    Item(tr("Открыть Ghostly"), onClick = ::show)
                    Item(if (isConnected) tr("Отключить") else tr("Подключить"), onClick = { c.toggle() })
                    Separator()
                    Item(tr("Выход"), onClick = ::quit)
                },
            )
        }

        Window(
            onCloseRequest = {
                // Close-to-tray follows the toggle: ON → hide to tray (VPN keeps
                // running); OFF → a close really quits the app (stop VPN + exit).
                if (!c.settings.value.closeToTray) { quit(); return@Window }
                // With no tray to come back from, the window is minimised instead of hidden.
                if (nativeTray == null && (icon == null || !java.awt.SystemTray.isSupported())) {
                    windowState.isMinimized = true
                    return@Window
                }
                visible = false // keep running; reopen from the tray
                // Tell the user how to get the window back, once.
                if (!sawHideHint.value) {
                    // The hint state lives in composition memory, so it shows once per run, not
                    // once per install.
                    sawHideHint.value = true
                    val title = tr("Ghostly работает в трее")
                    val body = if (c.state.value is VpnState.Connected)
                        tr("VPN остаётся включённым. Открыть — клик по призраку в трее.")
                    else
                        tr("Открыть — клик по призраку в трее.")
                    // The notification goes to whichever tray exists, since only one of them is
                    // active.
                    notify(nativeTray, trayState, title, body)
                }
            },
            state = windowState,
            visible = visible,
            title = "Ghostly",
            icon = icon,
        ) {
            // This is the AWT lower bound for user resizing; the initial size is set in
            // windowState.
            window.minimumSize = java.awt.Dimension(380, 600)
            if (hostOs == HostOs.WINDOWS) WindowsChrome.darkTitleBar(window)
            // Publishing the AWT window lets restoreWindow and WindowActivationEffect act on the
            // real window.
            SideEffect { awtWindow.set(window) }
            CabinetOnFocus(c.cabinet)
            GhostlyApp(c)
        }
    }
}

/** The user coming back to the window: the cabinet re-checks a pending payment, or refreshes. */
@Composable
internal fun CabinetOnFocus(cabinet: Cabinet) {
    val focused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(focused) { if (focused) cabinet.onReturn() }
}

/** The run/resume marker of a self-update: true once if it was there; it is deleted as soon as it is read. */
internal fun takeResumeMarker(dataDir: String): Boolean {
    val markerFile = File(dataDir, "run/resume")
    // The marker is deleted as soon as it is read, so a failed connect does not trigger another
    // resume on the next launch.
    val resumeAfterUpdate = markerFile.isFile
    if (resumeAfterUpdate) markerFile.delete()
    return resumeAfterUpdate
}

/** Marks a connected tunnel so the successor auto-reconnects after the update. */
internal fun writeResumeMarker(dataDir: String) {
    // A failure to write the marker is swallowed so the quit still happens; the
    // successor then simply won't auto-connect.
    runCatching {
        val m = File(dataDir, "run/resume")
        m.parentFile.mkdirs()
        m.writeText("1")
    }
}
