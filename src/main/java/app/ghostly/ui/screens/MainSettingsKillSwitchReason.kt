/*
 * Suspending wrapper that returns the kill switch's unavailableReason result unchanged.
 */
package app.ghostly.ui.screens

import app.ghostly.core.vpn.KillSwitch

internal suspend fun KillSwitch.mainSettingsKillSwitchReason(): String? = unavailableReason()
