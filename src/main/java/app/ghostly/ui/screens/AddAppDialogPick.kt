/*
 * Opens the platform file picker and, when a path comes back, stores it and clears the invalid
 * flag.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.MutableState
import app.ghostly.core.vpn.PlatformInfo

internal suspend fun addAppDialogPick(
    platform: PlatformInfo,
    title: String,
    pathState: MutableState<String>,
    invalidState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        // A null result leaves both the path and the invalid flag unchanged.
        platform.pickAppFile(title)?.let { resolvedPath ->
            pathState.value = resolvedPath
            invalidState.value = false
        }
    } finally {
        busyState.value = false
    }
}
