/*
 * Holds shared state for a night scene and provides colour and shape helpers for drawing it. A
 * single NightState is handed down through LocalNight; the anchors map is snapshot-backed, while
 * the plain maps are not observed by composition. hueOf, hsv, lerpHue, muted and smooth are pure
 * colour and easing maths. snowCrystal draws a snowflake into an offscreen bitmap.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import kotlin.ranges.coerceIn

/** Shared state of the night scene. */
    class NightState {
    /**
     * Snapshot-backed, so composables that read an entry recompose when it changes.
     */
    val anchors: SnapshotStateMap<Any, Rect> = mutableStateMapOf()
    val targeted = mutableStateOf<androidx.compose.ui.geometry.Offset?>(null)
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

// CompositionLocal holding the shared night state.
val LocalNight = staticCompositionLocalOf { NightState() }

/**
 * Whether the enchanted surfaces' content anchors are currently live.
 */
val LocalAnchorsActive = compositionLocalOf { true }

/** Easing curve for the magic travel. */
val TRAVEL = CubicBezierEasing(0.45f, 0.00f, 0.20f, 1.00f)

/** Bounds of this layout in root coordinates, not clipped. */
private fun LayoutCoordinates.rootRect(): Rect =
    findRootCoordinates().localBoundingBoxOf(this, false)

fun Modifier.nightSky(
    key: Any,
    yaw: Float = 0f,
    zoom: Float = 1f,
): Modifier = composed {
    Modifier
}

fun Modifier.nightGhost(
    key: Any,
    label: String? = null,
    onTap: (() -> Unit)? = null,
): Modifier = composed {
    Modifier
}

fun Modifier.nightColor(floor: Float = 0f): Modifier = composed {
    Modifier
}

/** Hue (0..360) of a colour, or a neutral fallback when it is a grey. */
private fun hueOf(c: Color, fallback: Float): Float {
    // The hue comes from whichever channel is largest. For (1, 0.5, 0), red is largest, d = 1 and
    // h = 30.
    val mx = maxOf(c.red, c.green, c.blue); val mn = minOf(c.red, c.green, c.blue)
    val d = mx - mn
    // Near-grey colours have an unstable hue, so a spread below 0.04 returns the caller's
    // fallback.
    if (d < 0.04f) return fallback
    val h = when (mx) {
        c.red -> 60f * (((c.green - c.blue) / d) % 6f)
        c.green -> 60f * (((c.blue - c.red) / d) + 2f)
        else -> 60f * (((c.red - c.green) / d) + 4f)
    }
    return (h + 360f) % 360f
}

/** HSV → colour, with the hue wrapped and the other components clamped. */
internal fun hsv(h: Float, s: Float, v: Float, a: Float = 1f): Color =
    Color.hsv(
        ((h % 360f) + 360f) % 360f,
        s.coerceIn(0f, 1f), v.coerceIn(0f, 1f), a.coerceIn(0f, 1f),
    )

/** Shortest-path hue mix (degrees). */
internal fun lerpHue(from: Float, to: Float, t: Float): Float {
    // d is the shortest signed arc. From 350 to 10, d = -340 becomes 20, so t = 0.5 yields 360.
    // The result is not wrapped, and hsv does the wrapping.
    var d = (to - from) % 360f
    if (d > 180f) d -= 360f
    if (d < -180f) d += 360f
    return from + d * t
}

/**
 * A soft SNOWFLAKE bitmap — a faint disk with six radial arms and short
 * forked barbs.
 */
private fun snowCrystal(px: Int): ImageBitmap {
    // Drawn at density 1, so every size below is in bitmap pixels. With px = 64, r ≈ 23 and the
    // stroke is about 2.9 px.
    val img = ImageBitmap(px, px)
    val canvas = androidx.compose.ui.graphics.Canvas(img)
    val size = androidx.compose.ui.geometry.Size(px.toFloat(), px.toFloat())
    CanvasDrawScope().draw(
        androidx.compose.ui.unit.Density(1f), androidx.compose.ui.unit.LayoutDirection.Ltr, canvas, size,
    ) {
        val c = Offset(px / 2f, px / 2f)
        val r = px * 0.36f
        // Stroke width is floored at one pixel so small bitmaps keep visible arms.
        val w = (px * 0.045f).coerceAtLeast(1f)
        val ink = Color.White.copy(alpha = 0.96f)
        drawCircle(Brush.radialGradient(listOf(Color(0x55C8BEFF), Color.Transparent), c, px * 0.5f), px * 0.5f, c)
        for (k in 0 until 6) {
            val deg = k * 60f
            rotate(deg, c) {
                drawLine(ink, c, Offset(c.x, c.y - r), w, StrokeCap.Round)
                // Two barb pairs sit at 42% and 68% along each arm, at 30% and 22% of r long.
                for ((b, len) in listOf(0.42f to 0.30f, 0.68f to 0.22f)) {
                    val y = c.y - r * b; val l = r * len
                    drawLine(ink, Offset(c.x, y), Offset(c.x - l * 0.8f, y - l * 0.75f), w * 0.85f, StrokeCap.Round)
                    drawLine(ink, Offset(c.x, y), Offset(c.x + l * 0.8f, y - l * 0.75f), w * 0.85f, StrokeCap.Round)
                }
            }
        }
        drawCircle(ink, r * 0.12f, c)
    }
    return img
}

/** Blend a colour toward its luminance by (1 - vivid); vivid 1 = unchanged. */
private fun muted(c: Color, vivid: Float): Color {
    // This is luma with Rec. 601 weights. The blue channel is lifted 4% and capped at 1, which
    // gives a cool grey.
    val g = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue
    return lerp(Color(g, g, (g * 1.04f).coerceAtMost(1f), c.alpha), c, vivid.coerceIn(0f, 1f))
}

internal fun smooth(x: Float): Float {
            // This is smoothstep, clamped to 0..1. For x = 0.25 it gives 0.15625.
            val t = x.coerceIn(0f, 1f); return t * t * (3f - 2f * t)
        }
