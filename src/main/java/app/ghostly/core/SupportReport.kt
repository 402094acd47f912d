/*
 * Builds a plain-text diagnostics report from platform info, app settings and the current VPN
 * state, one "Label: value" line each; settings values are printed through their string form.
 */
package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.VpnState

/** Generate a support/diagnostics report text for the user to copy to support. */
fun supportReport(platform: PlatformInfo, settings: AppSettings, state: VpnState): String = buildString {
    appendLine("Ghostly support report")
    appendLine("App: ${platform.appVersion}")
    appendLine("OS: ${platform.os} ${platform.osVersion}")
    appendLine("Network: ${platform.networkType()}")
    appendLine("Core: ${settings.core}")
    // Desktop mode is reported only on desktop platforms.
    if (platform.isDesktop) appendLine("Mode: ${settings.desktopMode}")
    // Only Failed adds detail, its retryable flag; Connected prints just "connected".
    appendLine(
        "VPN: ${
            when (state) {
                VpnState.Idle -> "idle"
                VpnState.Connecting -> "connecting"
                is VpnState.Connected -> "connected"
                VpnState.Disconnecting -> "disconnecting"
                is VpnState.Failed -> "failed (retryable=${state.retryable})"
            }
        }",
    )
    // The last four lines list the automatic-behaviour toggles.
    appendLine("Reconnect: ${settings.autoReconnect}")
    appendLine("Failover: ${settings.autoFailover}")
    appendLine("Guard: ${settings.smartGuard}")
    appendLine("Auto update: ${settings.autoInstallUpdates}")
}
