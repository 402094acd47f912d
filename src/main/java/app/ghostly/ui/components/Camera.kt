/*
 * Holds camera values that persist between frames: zoom, yaw, horizon and ghost rectangle, each
 * with a matching from-value, plus look offset, heading, chase timing and the last page drawn.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Retained cross-frame state of the camera. */
internal class Camera {
    var zoom = 1f
    var fromZoom = 1f

    var yaw = 0f
    var fromYaw = 0f

    var horizon = 0f
    var fromHorizon = 0f
    var ghost: Rect? = null
    var fromGhost: Rect? = null

    var look = Offset.Zero

    /** The last frame's time, in milliseconds. */
    var lastMs = 0L
    var heading = 1f
    var chase = false
    var chaseMs = 0L

    var drawnPage: Any? = null
    var pending = false
}
