/*
 * Holds state shared by the scene's layers. Only page (and the anchor states at the end) are
 * Compose state, so changing them recomposes their readers. The maps, rig, pointer and mouse flag
 * are plain fields whose writes trigger no recomposition.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Night data shared across the scene's layers.
@Stable
class NightState {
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

    /**
     * Snapshot-backed, so composables that read an entry recompose when it changes.
     */
    val anchors: SnapshotStateMap<Any, Rect> = mutableStateMapOf()
    val targeted = mutableStateOf<Offset?>(null)
    val arrivals = mutableStateOf(0L)

    /**
     * Plain maps like this one and the ones below are not snapshot state, so writing to them never
     * triggers recomposition.
     */
    val snowIds = mutableMapOf<Any, Int>()
    val lastY = mutableMapOf<Any, Float>()
    val carrySeq = mutableStateOf(0L)
    var covers = mutableStateOf(0)
    val yaw = mutableStateOf(0f)
    val present = mutableMapOf<Any, Rect>()
    val absentSince = mutableMapOf<Any, Long>()
}
