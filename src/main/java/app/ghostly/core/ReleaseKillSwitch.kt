/*
 * Launches the release without waiting, so this function returns before the kill switch is
 * released.
 */
package app.ghostly.core

import app.ghostly.core.vpn.KillSwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Releases the kill switch in a new coroutine. */
fun releaseKillSwitch(scope: CoroutineScope, ks: KillSwitch) {
  scope.launch { ks.release() }
}
