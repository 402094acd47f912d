/*
 * Draws parts of a night scene onto a DrawScope: sky blooms, a shimmering reflection column with
 * glints below the horizon, and spreading ripple ovals, plus the colour blend for one sky gradient
 * stop. Positions come from sx and sy, which map world coordinates to screen coordinates using the
 * horizon, yaw and zoom. Animation comes from loop and wave, which are driven by the caller's
 * clock `now` and a `slow` factor that stretches every period.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Glint table for the shimmer: one entry per glint. */
private val GLITTER: List<FloatArray> = List(38) { i ->
    val t = i / 37f
    // The first entry runs from 0 to 1, and glints bunch toward 0. The phase is in [0, 1). The
    // duration is between 3400 and 4700 ms before `slow` stretches it.
    floatArrayOf(
        t.pow(1.7f),                                // 0 depth along the trail
        sin(i * 7.31f + 0.4f) * cos(i * 3.713f),    // 1 spread across the path
        0.7f + 0.3f * abs(cos(i * 4.77f)),          // 2 per-glint size jitter
        (i * 0.173f) % 1f,                          // 3 wave phase
        3400f + 1300f * abs(sin(i * 2.09f)),        // 4 glint duration (ms)
    )
}

/**
 * The gradient radius is 1, matching the unit circle that shimmer draws inside its scale
 * transform, so the glow stretches with that transform.
 */
private val DOT_GLOW: Brush = Brush.radialGradient(
    listOf(Color.White, Color.White.copy(alpha = 0.42f), Color.Transparent),
    radius = 1f,
)

/** Soft radial bloom in the sky at (xw, f) with radius [rDp]; skipped when fully off screen. */
private fun DrawScope.nebula(zoom: Float, w: Float, starK: Float, cx: Float, yaw: Float, hz: Float,
                             skyH: Float, xw: Float, f: Float, rDp: Float, c: Color, a: Float) {
    // A depth of 0.3 gives parallax: yaw moves the bloom by yaw·0.3·w·zoom. With xw = 0.5 and yaw
    // = 0, x equals cx.
    val x = sx(cx, yaw, w, zoom, xw, 0.3f)
    val y = sy(hz, skyH, zoom, f)
    val r = rDp.dp.toPx() * zoom
    // Only horizontal culling is done; y is not checked.
    if (x < -r || x > w + r) return
    val brush = Brush.radialGradient(
        listOf(c.copy(alpha = a * starK), Color.Transparent),
        center = Offset(x, y), radius = r,
    )
    drawCircle(brush, radius = r, center = Offset(x, y))
}

/** A shimmering reflection column below the horizon at [lx]; animated glints along its
 *  length flash in and out. */
private fun DrawScope.shimmer(w: Float, h: Float, hz: Float, zoom: Float, motion: Float,
                              now: Long, slow: Long, lx: Float, ly: Float,
                              tint: Color, power: Float, widen: Float) {
    if (power <= 0.01f) return
    if (lx < -90.dp.toPx()) return
    if (lx > w + 90.dp.toPx()) return
    // The column reaches 0.9 of the light's height above the horizon, with a floor of 30% of h,
    // and is capped at the water height. For example, h = 1000, hz = 600 and ly = 200 give
    // min(400, max(300, 360)) = 360.
    val depthH = min(h - hz, max(h * 0.3f, (hz - ly) * 0.9f))
    // A widen of 1 gives 26 dp and a widen of 2 gives 56 dp.
    val colW = (26f + 30f * (widen - 1f)).dp.toPx() * zoom

    // 1) The column glow: DOT_GLOW stretched into an ellipse and tinted.
    withTransform({
        translate(lx, hz + depthH * 0.32f)
        // The ellipse is centred 32% down the column, with a half-height of 42% of the column's
        // depth.
        scale(colW, depthH * 0.42f, pivot = Offset.Zero)
    }) {
        drawCircle(DOT_GLOW, radius = 1f, center = Offset.Zero,
            alpha = (0.55f * power).coerceIn(0f, 1f),
            colorFilter = ColorFilter.tint(tint, BlendMode.Modulate))
    }

    // 2) Scattered wave-glints drifting down the path.
    val stroke = 1.1f.dp.toPx()
    for (g in GLITTER) {
        val t = g[0]
        // g[0] is raised to 1.7 again, so glints crowd even closer to the horizon.
        val y = hz + 2.dp.toPx() + t.pow(1.7f) * depthH
        val fan = (5f + 58f * t).dp.toPx() * zoom * widen
        // The sway period is 4300·slow ms. Its amplitude grows from 1 to 5 dp with depth and is
        // scaled by `motion`.
        val x = lx + g[1] * fan + wave(now, slow, 4300L, g[3]) * (1f + 4f * t).dp.toPx() * motion
        // Cubing keeps tw near 0 for most of the cycle, so each glint flashes only briefly.
        val tw = (0.5f + 0.5f * wave(now, slow, g[4].toLong(), g[3])).pow(3f)
        // Alpha fades with depth and with sideways offset, and never drops below 12% of that fade.
        val a = (power * (1f - t).pow(1.2f) * (0.12f + 0.88f * tw)
            * (1f - 0.55f * abs(g[1]))).coerceIn(0f, 1f)
        if (a <= 0.01f) continue
        val half = (1.2f + 7f * t).dp.toPx() * g[2] * zoom * (0.6f + 0.4f * tw)
        drawLine(
            tint.copy(alpha = a), Offset(x - half, y), Offset(x + half, y),
            strokeWidth = stroke * (0.8f + 0.6f * t), cap = StrokeCap.Round
        )
    }
}

private fun DrawScope.ring(hz: Float, h: Float, zoom: Float, ringInk: Color,
                           x: Float, y: Float, q: Float, maxDp: Float, alpha: Float) {
    // Foreshortened by depth below the horizon, fading out as it spreads (q from 0 to 1).
    val persp = ((y - hz) / max(h - hz, 1f)).coerceIn(0.08f, 1f)
    // Depth is clamped to between 0.08 and 1, so rings just below the horizon stay visible. The
    // oval's height is 0.22 of its width.
    val rx = (2f + maxDp * q).dp.toPx() * persp * zoom
    val a = (1f - q) * alpha
    if (a > 0.005f) {
        drawOval(
            ringInk.copy(alpha = a.coerceIn(0f, 1f)),
            topLeft = Offset(x - rx, y - rx * 0.22f), size = Size(rx * 2f, rx * 0.44f),
            style = Stroke(width = 0.9f.dp.toPx())
        )
    }
}

/**
 * Returns the fraction of the current period, where the period is ms·slow, so ms·slow must be
 * positive. For example, now = 5000, ms = 4000 and slow = 1 give 0.25.
 */
private fun loop(now: Long, slow: Long, ms: Long): Float =
    (now % (ms * slow)).toFloat() / (ms * slow).toFloat()

/**
 * `shift` is measured in cycles, and the result ranges from −1 to 1.
 */
private fun wave(now: Long, slow: Long, ms: Long, shift: Float = 0f): Float =
    sin(TAU * (loop(now, slow, ms) + shift))

private fun skyStop(vivid: Float, dayK: Float, goldVivid: Float, dl: DayLight,
                    overcast: Float, night: Color, day: Color, gold: Color,
                    over: Color, goldW: Float): Color {
    // The colour moves from night toward day by dayK, then toward gold by dl.golden·goldW.
    // Overcast then pulls it up to 62% of the way toward a grey that darkens at night.
    var col = lerp(night, muted(day, vivid), dayK)
    col = lerp(col, muted(gold, goldVivid), dl.golden * goldW)
    return lerp(col, lerp(lerp(night, Color(0xFF15181E), 0.5f), over, dayK), overcast * 0.62f)
}

private fun sx(cx: Float, yaw: Float, w: Float, zoom: Float, xw: Float, depth: Float): Float =
    cx + (xw - yaw * depth - 0.5f) * w * zoom

private fun sy(hz: Float, skyH: Float, zoom: Float, f: Float): Float =
    hz - f * skyH * zoom
