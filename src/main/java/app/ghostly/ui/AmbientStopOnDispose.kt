/*
 * Serves as a disposable effect's cleanup, calling the platform's stopAmbient so playback started
 * by AmbientSound ends with the effect.
 */
package app.ghostly.ui

import androidx.compose.runtime.DisposableEffectResult
import app.ghostly.core.GhostlyController

internal class AmbientStopOnDispose(
    private val controller: GhostlyController,
) : DisposableEffectResult { // Stop the ambient sound when the effect leaves composition
    override fun dispose() {
        controller.platform.stopAmbient()
    }
}
