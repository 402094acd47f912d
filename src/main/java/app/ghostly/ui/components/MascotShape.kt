package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp

/**
 * Mascot outline: the body path plus the separate flame paths.
 */
class MascotShape(
    val body: Path,
    val flames: List<Path>,
)

/** Red the mascot turns toward as `blood` rises. */
private val BLOOD = Color(0xFFD0283A)

/**
 * Placeholder art: one solid ghost-like blob (round head, straight sides, scalloped hem) filling a
 * [size] square; no flames.
 */
internal fun mascotShape(size: Float): MascotShape {
    val s = size
    val body = Path().apply {
        moveTo(s * 0.18f, s * 0.86f)
        lineTo(s * 0.18f, s * 0.48f)
        arcTo(Rect(s * 0.18f, s * 0.16f, s * 0.82f, s * 0.80f), 180f, 180f, false)
        lineTo(s * 0.82f, s * 0.86f)
        // Three scallops along the hem, right to left.
        for (k in 0 until 3) {
            val x1 = s * (0.82f - 0.2133f * (k + 1))
            quadraticTo(x1 + s * 0.1067f, s * 0.76f, x1, s * 0.86f)
        }
        close()
    }
    return MascotShape(body, emptyList())
}

/** The mascot's silhouette in [body] and [flame], at [alpha]; placeholder art, nothing animated. */
internal fun DrawScope.drawMascotShape(
    shape: MascotShape, size: Float, phase: Float, er: Float, motion: Float,
    body: SolidColor, flame: SolidColor, alpha: Float,
) {
    drawPath(shape.body, body, alpha)
    for (f in shape.flames) drawPath(f, flame, alpha)
}

/**
 * The mascot in [tone] (its alpha honoured), greyed by [desat] and tinted red by [blood].
 * Placeholder art: a single solid shape; the pose arguments are not drawn yet.
 */
internal fun DrawScope.drawMascot(
    size: Float, blink: Float, lit: Float, er: Float, tone: Color, sleepy: Float, look: Offset,
    expr: GhostExpr, sing: Float, show: Float, phase: Float, waveR: Float, waveL: Float,
    motion: Float, doze: Float, desat: Float, blood: Float,
) {
    val c = lerp(muted(tone, 1f - desat), BLOOD, blood.coerceIn(0f, 1f))
    drawPath(mascotShape(size).body, c.copy(alpha = tone.alpha))
}
