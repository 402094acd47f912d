/*
 * Groups the stage's audio and track states with a playhead getter, so that composables can take
 * one stable holder.
 */
package app.ghostly.ui.stage

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import app.ghostly.core.stage.NowPlaying
import app.ghostly.core.stage.StageAudio

/**
 * The live read of the stage  - audio, the track, the playhead  - kept in one place.
 * The playhead is a lambda, not a `State`; read it only inside what we draw.
 */
@Stable
class StageState(
    val audio: State<StageAudio>,
    val track: State<NowPlaying>,
    val positionMs: () -> Long,
) {
    /**
     * Reading this during composition subscribes the reader to changes in the audio state.
     */
    val currentAudio: StageAudio get() = audio.value
}
