/*
 * Captures everything closeWindow needs so a close request can be stored and run later as a plain
 * no-argument function: the controller, the coroutine scope, the visibility and tray-hint flags,
 * both tray handles and the quitting state.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.TrayState
import app.ghostly.core.GhostlyController
import kotlinx.coroutines.CoroutineScope

private class CloseWindowAction(
    private val controller: GhostlyController,
    private val scope: CoroutineScope,
    private val visible: MutableState<Boolean>,
    private val trayHintShown: MutableState<Boolean>,
    private val nativeTray: WindowsTray?,
    private val trayState: TrayState,
    private val quitting: MutableState<Boolean>,
    private val applicationScope: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        closeWindow(controller, scope, visible, trayHintShown, nativeTray, trayState, quitting, applicationScope)
    }
}
