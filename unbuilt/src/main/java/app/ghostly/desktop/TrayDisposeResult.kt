/*
 * Effect cleanup that closes the native tray when one exists and clears the shared show-window
 * callback.
 */
package app.ghostly.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicReference

private class TrayDisposeResult(
    private val nativeTray: WindowsTray?,
    private val showWindow: AtomicReference<(() -> Unit)?>,
) : DisposableEffectResult {
    /**
     * After this, anything reading the reference finds null.
     */
    override fun dispose() { nativeTray?.close(); showWindow.set(null) }
}
