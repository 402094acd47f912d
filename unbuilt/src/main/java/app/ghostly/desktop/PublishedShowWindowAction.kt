/*
 * Keeps the window state, window reference and visibility flag, and calls show with them whenever
 * this function object is invoked.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

private class PublishedShowWindowAction(
    private val windowState: WindowState,
    private val windowRef: AtomicReference<Window?>,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        show(windowState, windowRef, visible)
    }
}
