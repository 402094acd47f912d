/*
 * Wraps show as a reusable no-argument action by holding the window state, the window reference
 * and the visibility flag it needs.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

private class TrayIconShowWindowAction(
    private val windowState: WindowState,
    private val windowRef: AtomicReference<Window?>,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        show(windowState, windowRef, visible)
    }
}
