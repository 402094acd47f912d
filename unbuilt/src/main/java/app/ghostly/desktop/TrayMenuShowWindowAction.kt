/*
 * Binds the window state, shared window reference and visibility flag into a no-argument function
 * that passes them to show each time it is invoked.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

private class TrayMenuShowWindowAction(
    private val windowState: WindowState,
    private val windowRef: AtomicReference<Window?>,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        show(windowState, windowRef, visible)
    }
}
