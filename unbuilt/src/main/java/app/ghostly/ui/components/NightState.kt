/*
 * Holds state shared by the scene's layers. Only page is Compose state, so changing it recomposes
 * its readers. The maps, rig, pointer and mouse flag are plain fields whose writes trigger no
 * recomposition.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Night data shared across the scene's layers.
@Stable
internal class NightState {
    // Key of the page currently shown.
    var page: Any by mutableStateOf(Unit)
    internal val ghosts = HashMap<Any, Rect>()
    internal val skies = HashMap<Any, SkyAnchor>()
    internal val rig = GhostRig()
    // Latest pointer position in scene space; null when no pointer is present.
    internal var pointer: Offset? = null
    internal var mouse: Boolean = false
    internal var energySource: State<Float> = mutableFloatStateOf(0f)
    /**
     * Reads through energySource, so replacing the source redirects every reader; it stays 0 until
     * replaced.
     */
    val energy: Float get() = energySource.value
}
