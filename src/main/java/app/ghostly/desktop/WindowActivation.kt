/*
 * Brings the app window back on demand. The effect relaunches whenever the request value changes
 * and calls restoreWindow, which shows and un-minimises the window before activateWindow raises
 * it. Both functions must run on the AWT event dispatch thread, and a null window skips
 * activation.
 */
package app.ghostly.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.WindowState
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Window

/**
 * Brings Ghostly's window to the front whenever `request` changes to a positive value.
 *
 * Besides `Window.toFront()`, on Windows the native `SetForegroundWindow` is
 * also called through JNA.
 */
@Composable
fun WindowActivationEffect(request: Int, state: WindowState, show: () -> Unit, window: () -> Window?) =
    LaunchedEffect(request) {
        // Zero or negative values are ignored, and repeating the same value does not relaunch the
        // effect.
        if (request > 0) restoreWindow(state, show, window)
    }

fun restoreWindow(state: WindowState, show: () -> Unit, window: () -> Window?) {
    // check throws IllegalStateException when called off the event dispatch thread.
    check(EventQueue.isDispatchThread())
    // Show and un-minimise the window, then bring it to the front.
    show()
    state.isMinimized = false
    window()?.let(::activateWindow)
}

fun activateWindow(window: Window) {
    check(EventQueue.isDispatchThread())
    if (window is Frame) {
        // Only the ICONIFIED bit is cleared, so a maximised state is kept.
        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
    }
    window.isVisible = true
    window.toFront()
    window.requestFocus()

    if (hostOs == HostOs.WINDOWS) {
        // Any failure of the native call is swallowed, and the result of SetForegroundWindow is
        // not checked.
        runCatching {
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            User32.INSTANCE.SetForegroundWindow(hwnd)
        }
    }
}
