/*
 * Holds the coroutine scope, quitting flag, application scope and controller, and forwards all
 * four unchanged to quit on every invocation, so quitting can be passed around as a plain
 * no-argument function.
 */
package app.ghostly.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import app.ghostly.core.GhostlyController
import kotlinx.coroutines.CoroutineScope

private class TrayMenuQuitAction(
    private val scope: CoroutineScope,
    private val quitting: MutableState<Boolean>,
    private val applicationScope: ApplicationScope,
    private val controller: GhostlyController,
) : () -> Unit {
    override fun invoke() {
        quit(scope, quitting, applicationScope, controller)
    }
}
