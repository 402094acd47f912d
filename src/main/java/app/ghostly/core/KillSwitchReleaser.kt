/*
 * Suspending wrapper that calls release on the given kill switch.
 */
package app.ghostly.core

import app.ghostly.core.vpn.KillSwitch

internal class KillSwitchReleaser(private val ks: KillSwitch) {
    suspend fun run() = ks.release()
}
