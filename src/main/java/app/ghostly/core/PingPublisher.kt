/*
 * Wraps the publish callback as a function object, capturing the ping context once so that each
 * (id, delay) pair reaches GhostlyController.publishPing together with it.
 */
package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Ping
import app.ghostly.core.model.PingMethod
import app.ghostly.core.vpn.VpnState

/**
 * `publish` closure as an invokable object, forwarding each result together with the captured ping context.
 */
internal class PingPublisher(
    private val controller: GhostlyController,
    private val session: VpnState,
    private val settings: AppSettings,
    private val method: PingMethod,
    private val url: String,
    private val previous: Map<String, Ping>,
) : (String, Long?) -> Unit {
    /**
     * The delay is forwarded unchanged, including null and non-positive values; no filtering
     * happens here.
     */
    override fun invoke(id: String, ms: Long?) {
        GhostlyController.publishPing(
            controller,
            session,
            settings,
            method,
            url,
            previous,
            id,
            ms,
        )
    }
}
