package app.ghostly.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's shared ambient-motion clock and the visibility gate behind it.
 */
object AmbientMotion {
    /**
     * The quantisation step of the shared ambient timer, in milliseconds.
     */
    const val STEP_MS: Long = 16L
    /**
     * Whether ambient motion is currently shown; starts true.
     */
    val visible = MutableStateFlow(true)

    // The clock that drives the reel; null until one is installed.
    var reelClock: (() -> Long)? = null
}
