/*
 * Stores the coroutine scope, quitting flag, application scope and controller so that quit can be
 * triggered later by calling this object with no arguments.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import app.ghostly.core.GhostlyController
import kotlinx.coroutines.CoroutineScope

private class NativeTrayQuitAction(
    private val scope: CoroutineScope,
    private val quitting: MutableState<Boolean>,
    private val applicationScope: ApplicationScope,
    private val controller: GhostlyController,
) : () -> Unit {
    override fun invoke() {
        quit(scope, quitting, applicationScope, controller)
    }
}
