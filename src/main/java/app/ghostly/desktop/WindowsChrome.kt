/*
 * Asks the Windows desktop window manager, through JNA, to draw a window's caption dark:
 * darkTitleBar loads dwmapi, takes the AWT window's native handle and sets one 4-byte attribute to
 * 1, and any failure, such as running off Windows, is swallowed.
 */
package app.ghostly.desktop

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.awt.Window

/** Windows window chrome: the dark caption that matches the app. */
object WindowsChrome {
    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: IntByReference, size: Int): Int
    }

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20

    fun darkTitleBar(window: Window) {
        runCatching {
            val dwm = Native.load("dwmapi", Dwm::class.java)
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            dwm.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, IntByReference(1), 4)
        }
    }
}
