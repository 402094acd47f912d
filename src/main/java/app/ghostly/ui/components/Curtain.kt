/*
 * Models one curtain of the night scene, with an edge made of two seeded sine waves and an
 * envelope that fades it near both ends of its span.
 */
package app.ghostly.ui.components

import androidx.compose.ui.graphics.Brush
import kotlin.math.sin

/** One light curtain of the night scene. */
internal class Curtain(
    val x0: Float,        // left edge
    val x1: Float,        // right edge
    val lift: Float,
    val height: Float,
    val amp: Float,       // wave amplitude
    val seed: Float,
    val alpha: Float,
    val rays: Boolean,
    val pick: (NightPalette) -> Brush,
) {
    /** Waving edge: two blended sine waves shifted by the seed. */
    fun edge(xw: Float, ph1: Float, ph2: Float) =
        (sin(TAU * (xw * 1.3f + seed + ph1)) * 0.6f +
            sin(TAU * (xw * 2.7f - ph2) + seed * 7f) * 0.4f).toFloat()

    /** Fades the curtain out toward both ends of its span. */
    fun envelope(xw: Float): Float {
        val f = (xw - x0) / (x1 - x0)
        // Each fade ramp covers 20% of the span; with x0=0, x1=10 and xw=1, f=0.1 and the left
        // factor is smooth(0.5).
        return smooth(f / 0.2f) * smooth((1f - f) / 0.2f)
    }
}
