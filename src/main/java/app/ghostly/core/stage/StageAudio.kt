package app.ghostly.core.stage

/** Live loudness of the playing track: [beat] pulses 0..1, [mood] 0 (calm) .. 1 (tense). */
data class StageAudio(val beat: Float = 0f, val mood: Float = 0f)

/** The track a stage source plays. */
data class NowPlaying(val playing: Boolean = false, val artist: String = "", val title: String = "")
