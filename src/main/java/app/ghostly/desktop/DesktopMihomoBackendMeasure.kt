/*
 * Starts one child coroutine per server in the receiver scope and returns without waiting for
 * them. All measurements share one 12-permit semaphore, which is passed to measureServer.
 */
package app.ghostly.desktop

import app.ghostly.core.mihomo.MihomoApi
import app.ghostly.core.model.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.measureServers(
    servers: List<Server>,
    onResult: (id: String, ms: Long) -> Unit,
    client: MihomoApi,
    url: String,
) {
    val gate = Semaphore(12)
    for (server in servers) {
        launch { measureServer(gate, onResult, server, client, url) }
    }
}
