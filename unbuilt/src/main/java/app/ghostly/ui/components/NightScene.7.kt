/*
 * Provides Compose modifiers that tie scene elements to a shared NightState read from a
 * composition local, plus a draw helper. The sky and ghost modifiers write their layout bounds
 * into that state only while the anchors-active local is true. The ghost modifier also adds button
 * semantics, a hand hover icon and a click handler that runs the caller's callback and then pokes
 * the scene's rig. Hover, press and page-match changes drive a launched effect. nightColorDraw
 * scales saturation by the state's energy.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import app.ghostly.ui.theme.LocalReduceMotion

/**
 * Being static, a newly provided value recomposes the whole subtree rather than only the readers.
 */
private val LocalNight = staticCompositionLocalOf { NightState() }
/**
 * Defaults to true, so bounds are reported unless an ancestor provides false.
 */
private val LocalAnchorsActive = compositionLocalOf { true }

/**
 * Reports the sky's placement to the scene while anchors are active; otherwise leaves the modifier unchanged.
 */
@Composable
private fun Modifier.nightSkyModifier(key: Any, yaw: Float, zoom: Float): Modifier {
    val night = LocalNight.current
    if (!LocalAnchorsActive.current) return this
    // The callback is remembered on all four inputs, so it is rebuilt only when the key, yaw or
    // zoom changes.
    return onGloballyPositioned(remember(night, key, yaw, zoom) { { it: LayoutCoordinates -> nightSkyPlaced(night, key, yaw, zoom, it) } })
}

private fun nightGhostPlaced(night: NightState, key: Any, it: LayoutCoordinates) {
    val r = it.rootRect()
    // Writes only when the bounds differ, so a layout pass that leaves the ghost in place causes
    // no map write.
    if (night.ghosts[key] != r) night.ghosts[key] = r
}

private fun nightGhostLabel(label: String?, sem: SemanticsPropertyReceiver) {
    // A null label leaves the semantics empty, so the ghost gets neither a description nor the
    // button role.
    if (label == null) return
    sem.contentDescription = label
    sem.role = Role.Button
}

/**
 * Registers the ghost's bounds while anchors are active, labels it as a button when [label] is given, and makes it
 * clickable: a click runs [onTap] and pokes the scene's rig.
 */
@Composable
private fun Modifier.nightGhostModifier(key: Any, label: String?, onTap: (() -> Unit)?): Modifier {
    val night = LocalNight.current
    val reduce = LocalReduceMotion.current
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // True when the scene's current page equals this ghost's key.
    val mine = night.page == key

    // The effect is cancelled and restarted each time hovered, pressed or mine changes.
    LaunchedEffect(hovered, pressed, mine) { nightGhostEffect(mine, night, hovered, pressed) }

    val phantom = if (!LocalAnchorsActive.current) this else onGloballyPositioned(remember(night, key) { { it: LayoutCoordinates -> nightGhostPlaced(night, key, it) } })

    return phantom
        .semantics(properties = remember(label) { { nightGhostLabel(label, this) } })
        .pointerHoverIcon(PointerIcon.Hand)
        .hoverSound()
        .clickable(indication = null, interactionSource = interaction, onClick = remember(onTap, night, scope, reduce) {
            {
                onTap?.invoke()
                night.rig.poke(scope, reduce)
            }
        })
}

/**
 * Draws the content desaturated according to the scene's energy. [matrix] and [paint] are reused between frames.
 */
private fun nightColorDraw(floor: Float, night: NightState, matrix: ColorMatrix, paint: Paint, drawScope: ContentDrawScope) {
    // Example: a floor of 0.3 with energy 0.5 gives 0.3 + 0.7 × 0.5 = 0.65, and the clamp keeps
    // out-of-range energy within 0 to 1.
    val sat = (floor + (1f - floor) * night.energy).coerceIn(0f, 1f)
    // Near-full saturation draws directly and skips the offscreen layer.
    if (sat >= 0.995f) { drawScope.drawContent(); return }
    matrix.setToSaturation(sat)
    paint.colorFilter = ColorFilter.colorMatrix(matrix)
    // The layer covers the full draw size, and its paint applies the matrix filter to everything
    // drawn until restore.
    drawScope.drawContext.canvas.saveLayer(Rect(Offset.Zero, drawScope.size), paint)
    drawScope.drawContent()
    drawScope.drawContext.canvas.restore()
}
