/*
 * Resolves the typed path through the platform, then passes the result to onAdd or marks the input
 * invalid.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.MutableState
import app.ghostly.core.vpn.PlatformInfo

internal suspend fun addAppDialogResolve(
    platform: PlatformInfo,
    onAdd: (String) -> Unit,
    pathState: MutableState<String>,
    invalidState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        val resolved = platform.resolveAppPath(pathState.value)
        if (resolved == null) invalidState.value = true
        else onAdd(resolved)
    } finally {
        // Runs even if resolution throws, so the dialog never stays busy.
        busyState.value = false
    }
}
