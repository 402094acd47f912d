/*
 * Binds the window state, shared window reference and visibility flag, then forwards them to show
 * each time this no-argument function runs.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

private class NativeTrayShowWindowAction(
    private val windowState: WindowState,
    private val windowRef: AtomicReference<Window?>,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        show(windowState, windowRef, visible)
    }
}
