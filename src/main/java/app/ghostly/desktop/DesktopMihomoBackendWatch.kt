/*
 * Supervises a running Mihomo process. A background coroutine streams traffic samples into
 * _traffic. Meanwhile the caller's loop checks the process once a second; when it exits, the loop
 * stops the backend and publishes a Failed state built from the log tail.
 */
package app.ghostly.desktop

import app.ghostly.core.mihomo.MihomoApi
import app.ghostly.core.vpn.CoreErrors
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun DesktopMihomoBackend.watchProcess(scope: CoroutineScope, p: Process, client: MihomoApi) {
    scope.launch {
        var up = 0L
        var down = 0L
        while (isActive) {
            // Errors and stream ends are swallowed. After a 1 s pause the stream is reopened, and
            // up and down keep accumulating across reconnects.
            runCatching {
                client.traffic().collect { tick ->
                    up += tick.first
                    down += tick.second
                    _traffic.value = Traffic(tick.first, tick.second, up, down)
                }
            }
            delay(1_000)
        }
    }
    while (scope.isActive) {
        delay(1_000)
        if (!p.isAlive) {
            val tail = synchronized(log) { log.takeLast(6) }
            stopBlocking()
            _state.value = VpnState.Failed(tr("Mihomo остановился: ") + CoreErrors.describe(tail, tunMode))
            return
        }
    }
}
