/*
 * Builds the pieces of a night scene: a colour-matrix redraw tied to the ambient night state,
 * capture of the scene's root position, a zoom-and-blur camera bump, aurora curtains, a masked
 * ghost glow and the posed ghost. The aurora pass reuses one AuroraBuffer and rebuilds its mesh
 * for each curtain, so that each curtain is drawn with its own brush. The glow and ghost both
 * centre a gs-sized figure inside an l-sized square layer.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin

/** Ambient night state. */
private val LocalNight = staticCompositionLocalOf { NightState() }

/** Easing of the camera travel. */
private val TRAVEL = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

/**
 * Night colour transform: redraws the content through a colour matrix derived from [floor] and
 * the ambient [NightState].
 */
private fun Modifier.nightColor(floor: Float): Modifier = composed {
    val night = LocalNight.current
    // Paint and matrix are remembered, so every draw pass reuses the same objects instead of
    // allocating new ones.
    val paint = remember { Paint() }
    val matrix = remember { ColorMatrix() }
    this.drawWithContent {
        nightColorDraw(floor, night, matrix, paint, this)
    }
}

/** Stores the scene's position in the root. */
private fun nightScenePositioned(origin: MutableState<Offset>, coordinates: LayoutCoordinates) {
    // The position is converted to root coordinates before it is stored, so it does not depend on
    // the parent's offset.
    nightSceneOrigin(origin, coordinates.positionInRoot())
}

/** Camera travel: a short zoom bump with a fading blur while the move is running. */
private fun Modifier.nightSceneCamera(cam: Camera, move: StepClock, reduce: Boolean) =
    graphicsLayer {
        // While the camera is pending, progress is held at 0. That gives k2 = 0 and hump = 0, so
        // there is no zoom and no blur.
        val p = if (cam.pending) 0f else move.value
        // At the end of the move, or when reduce is set, the block returns before any scale or
        // blur is set.
        if (p >= 1f || reduce) return@graphicsLayer
        val k2 = TRAVEL.transform(p)
        // The hump rises from 0 to 1 at k2 = 0.5 and back to 0. With heading 1, the peak scale is
        // 1.025.
        val hump = sin(PI.toFloat() * k2)
        val scale = 1f + cam.heading * 0.025f * hump
        scaleX = scale
        scaleY = scale
        // The blur fades as travel completes. At k2 = 0.5 it is 5dp × 1 × 0.5 = 2.5dp. Values
        // under 0.5px drop the effect.
        val blur = 5.dp.toPx() * hump * (1f - k2)
        renderEffect = if (blur > 0.5f) BlurEffect(blur, blur, TileMode.Clamp) else null
    }

/** The curtains -- one mesh per curtain, built column by column and drawn with its brush. */
private fun DrawScope.nightSceneAurora(
    buffer: AuroraBuffer,
    palette: NightPalette,
    baseY: Float,
    skyB: Float,
    band: Float,
    ph1: Float,
    ph2: Float,
    ph3: Float,
    ph4: Float,
    ph5: Float,
    e: Float,
    gxu: Float,
    gyu: Float,
    dMaxB: Float,
    glowK: Float,
) {
    for (sp in buffer.spans) {
        val cu = sp.curtain
        val shader = cu.pick(palette)
        buffer.mesh.clear()  // per curtain: each is drawn with its own brush
        val n = sp.envelope.size
        for (k in 0 until n) {
            val env = sp.envelope[k]
            // Columns with a near-zero envelope are skipped before any trigonometry is computed.
            if (env <= 0.01f) continue
            val x = sp.start + k
            val u = buffer.worldX[x]
            val yy = baseY - (cu.lift + cu.amp * cu.edge(u, ph1, ph2)) * skyB
            // The reveal front is e × (1 + band) minus the distance from (gxu, gyu), normalised by
            // dMaxB. With e = 0.5, band = 0.2 and a normalised distance of 0.5, dStar = 0.1, and
            // smooth receives 0.5.
            val dStar = e * (1f + band) -
                hypot(x - gxu, yy - gyu) / dMaxB
            val depth = smooth(dStar / band)
            if (depth <= 0f) continue
            // The height swings between 70% and 100% of cu.height × skyB.
            val hpx = cu.height * skyB *
                (0.7f + 0.3f * (0.5f + 0.5f * sin(TAU * (u * 3.3f + ph3) + cu.seed * 5f)))
            val veil = 0.5f + 0.5f * sin(TAU * (u * 23f + 0.6f * sin(TAU * (u * 3.1f + ph4)) +
                2f * ph1) + cu.seed * 11f)
            val grain = 0.5f + 0.5f * sin(TAU * (u * 9f - ph5) + cu.seed)
            // The brightness ranges from 0.4 × env up to env, since veil and grain each lie in
            // 0..1.
            val bright = env * (0.4f + 0.45f * veil * veil + 0.15f * grain)
            val a = (cu.alpha * bright * depth * glowK).coerceIn(0f, 1f)
            if (a <= 0.004f) continue
            // Each column starts hpx above the edge and spans 1.08 × hpx, so it reaches 8% below
            // the edge.
            buffer.mesh.column(x, yy - hpx, hpx * 1.08f, a)
        }
        // Only this curtain's accumulated columns are drawn with its shader.
        drawIntoCanvas { buffer.mesh.draw(it, shader) }
    }
}

/** Replays the recorded curtain layer. */
private fun DrawScope.nightSceneAuroraLayer(auroraLayer: GraphicsLayer) =
    drawLayer(auroraLayer)

/** The ghost's silhouette, centred in the layer and faded toward its foot. */
private fun DrawScope.nightSceneGlow(
    l: Int,
    gs: Float,
    shape: MascotShape,
    phase: Float,
    er: Float,
    motion: Float,
    body: SolidColor,
    flame: SolidColor,
) {
    // The pad centres the figure. For example, l = 200 and gs = 160 give a margin of 20 on each
    // side.
    val pad = (l - gs) * 0.5f
    translate(pad, pad) {
        drawMascotShape(shape, gs, phase, er, motion, body, flame, 1f)
    }
    // DstIn keeps the silhouette only as far as the gradient is opaque: transparent at the top
    // of the layer, full strength from 85% of its height down.
    drawRect(
        brush = Brush.verticalGradient(
            0f to Color.Transparent,
            0.45f to Color.White.copy(alpha = 0.35f),
            0.85f to Color.White,
            startY = 0f,
            endY = l.toFloat(),
        ),
        blendMode = BlendMode.DstIn,
    )
}

/** The ghost itself, offset by its gaze and stretched by the squash. */
private fun DrawScope.nightSceneGhost(
    l: Int,
    gs: Float,
    look: Offset,
    sq: Float,
    blink: Float,
    ghostLit: Float,
    er: Float,
    tone: Color,
    sleepy: Float,
    expr: GhostExpr,
    sing: Float,
    show: Float,
    phase: Float,
    waveR: Float,
    waveL: Float,
    motion: Float,
    doze: Float,
    sat: Float,
    blood: Float,
    now: Long,
    slow: Long,
) {
    val pad = (l - gs) * 0.5f
    withTransform({
        // The gaze shifts the figure by 1.5% of gs horizontally and 1% vertically. The squash also
        // lifts it by 6% of gs per unit.
        translate(pad + look.x * gs * 0.015f, pad + look.y * gs * 0.010f - sq * gs * 0.06f)
        // The pivot sits near the foot, so the base stays put while the body squashes. With sq =
        // 0.5, scaleX is 1.07 and scaleY is 0.93.
        scale(1f + 0.14f * sq, 1f - 0.14f * sq, pivot = Offset(gs * 0.5f, gs * 0.82f))
    }) {
        drawMascot(
            gs, blink, ghostLit, er, tone, sleepy, look, expr, sing, show,
            phase, waveR, waveL, motion, doze, 1f - sat,
            blood * (0.78f + 0.22f * nightSceneWave(now, slow, 2600L)),
        )
    }
}
