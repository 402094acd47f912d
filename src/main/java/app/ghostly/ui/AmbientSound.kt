/*
 * Plays or stops the ban ambient sound through the controller's platform, based on the banned
 * value and the sounds setting.
 */
package app.ghostly.ui

import androidx.compose.runtime.State
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.resources.Res

internal class AmbientSound(
    private val banned: String?,
    private val controller: GhostlyController,
    private val settings: State<AppSettings>,
) {
    // Play the ban ambient sound while banned with sounds enabled; otherwise stop it.
    suspend fun run() {
        if (banned == null || !currentSettings(settings).sounds) {
            controller.platform.stopAmbient()
            return
        }
        // A failed resource read is caught by runCatching and becomes null, so no sound starts and
        // nothing is thrown.
        runCatching { Res.readBytes("files/ban_ambient.wav") }.getOrNull()?.let {
            // Volume is 0.84 times soundVolume, clamped to 0.08..0.6; e.g. soundVolume 0.5 gives
            // 0.42, while 1.0 gives 0.84, capped to 0.6.
            controller.platform.playAmbient(
                it,
                (0.84f * currentSettings(settings).soundVolume).coerceIn(0.08f, 0.6f)
            )
        }
    }
}
