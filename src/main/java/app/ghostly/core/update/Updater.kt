// TEMP placeholder (drop at merge): the updater helper provides the real Updater.
package app.ghostly.core.update

import app.ghostly.core.vpn.PlatformInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class UpdateOffer(val version: String, val size: Long, val notes: List<String>, val url: String, val sha256: String)

sealed interface UpdateStep {
    data object Idle : UpdateStep
    data class Downloading(val progress: Float) : UpdateStep
    data object Verifying : UpdateStep
    data object Installing : UpdateStep
    data class Failed(val message: String) : UpdateStep
}

class Updater(platform: PlatformInfo, scope: CoroutineScope) {
    val offer: StateFlow<UpdateOffer?> = MutableStateFlow(null)
    val step: StateFlow<UpdateStep> = MutableStateFlow(UpdateStep.Idle)
    suspend fun check(manual: Boolean): UpdateOffer? = null
    fun install() {}
    fun pauseDownload() {}
    fun reset() {}
    fun dismiss() {}
}
