/*
 * Publishes to AmbientMotion whether the window is both shown and not minimized.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import app.ghostly.ui.components.AmbientMotion

/**
 * Ambient pauses when the window is hidden (tray) or minimized.
 */
internal fun syncAmbientVisible(windowState: WindowState, visible: MutableState<Boolean>) {
    // A window that is visible but minimized gives false.
    AmbientMotion.visible.value = visible.value && !windowState.isMinimized
}
