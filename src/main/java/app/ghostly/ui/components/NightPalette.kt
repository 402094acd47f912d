/*
 * Builds every colour of the night scene from one accent in HSV. Sky, water and island use a hue
 * pulled part way toward the accent. The bright tints use the accent hue itself. The three aurora
 * brushes are vertical gradients at fixed hue offsets from it, so they shift with the accent.
 */
package app.ghostly.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// The colours harmonize to a single accent colour. The aurora layers are
// defined as hue offsets from the accent's hue rather than as fixed colours,
// so they follow whatever accent is passed in.
internal class NightPalette(accent: Color) {
    val hue: Float = accent.hueOf(254f)

    // Sky: deep night tones whose hue is blended between a fixed night hue and the accent's hue.
    private val skyHue = 244f.lerpHue(hue, 0.35f)
    val skyTop = hsv(skyHue, 0.77f, 0.10f)
    val skyMid = hsv(skyHue, 0.73f, 0.17f)
    val skyHorizon = hsv(skyHue + 3, 0.70f, 0.26f)

    // Water — same hue, low brightness, recedes into the dark.
    val waterTop = hsv(skyHue + 2, 0.72f, 0.125f)
    val waterBottom = hsv(skyHue + 2, 0.75f, 0.03f)
    val island = hsv(skyHue, 0.62f, 0.085f)

    // Bright tints of the accent hue.
    val light = hsv(hue, 0.20f, 1.00f)
    val halo = hsv(hue, 0.47f, 1.00f)
    val ghostTone = hsv(hue, 0.38f, 1.00f)

    // Aurora curtains: main is centred on the accent hue, warm and cold are
    // shifted to either side of it.
    val main = curtain(h0 = 0f, s0 = 0.35f, h1 = 0f, s1 = 0.60f, h2 = -5f, s2 = 0.75f, v2 = 0.94f, peak = 1.0f)
    val warm = curtain(h0 = 38f, s0 = 0.39f, h1 = 22f, s1 = 0.64f, h2 = 18f, s2 = 0.76f, v2 = 1.0f, peak = 0.90f)
    val cold = curtain(h0 = -58f, s0 = 0.44f, h1 = -45f, s1 = 0.71f, h2 = -29f, s2 = 0.77f, v2 = 1.0f, peak = 0.82f)

    /**
     * Alpha rises from zero at the top through 0.16, 0.50 and 0.86 times peak, then drops back to
     * zero at the bottom edge. For warm (peak 0.90), the strongest stop at 0.925 has alpha 0.774.
     * Hue moves from h2 through h1 to h0 as the curtain brightens downward.
     */
    private fun curtain(
        h0: Float, s0: Float, h1: Float, s1: Float, h2: Float, s2: Float, v2: Float, peak: Float,
    ): Brush = Brush.verticalGradient(
        0.000f to hsv(hue + h2, s2, v2, 0f),                       // transparent at the top edge
        0.400f to hsv(hue + h2, s2, v2, .16f * peak),
        0.700f to hsv(hue + h1, s1, 1f, .50f * peak),
        0.925f to hsv(hue + h0, s0, 1f, .86f * peak),
        1.000f to hsv(hue + h0, s0, 1f, 0f),
        startY = 0f,
        endY = 1f,
    )
}
