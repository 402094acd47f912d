/*
 * Draws parts of an animated night scene: snow and rain in two depth layers, an island silhouette
 * and a soft light falloff. Motion is driven by the time values through loop and wave, and
 * horizontal position shifts by yaw times a per-layer depth for parallax, wrapping inside a band
 * wider than the screen. Layer or block 0 stays above the horizon hz, while the other layer falls
 * the full height h. updateSkyAnchor keeps the horizon, yaw and zoom of each key in skies.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlin.math.sin

private fun DrawScope.drawSnow(
    w: Float,
    h: Float,
    hz: Float,
    cx: Float,
    zoom: Float,
    yaw: Float,
    wind: Float,
    snowAmt: Float,
    motion: Float,
    snowTint: Color,
    crystal: ImageBitmap,
    crystalSize: IntSize,
    snowFilter: ColorFilter,
    now: Long,
    slow: Long,
    layer: Int,
) {
    // The flake count scales with snowAmt and is clamped to the table size so indexing stays in
    // range; for example a count of 120 at 0.5 draws 60 flakes.
    val n = (SNOW_COUNT[layer] * snowAmt).toInt().coerceIn(0, SNOW[layer].size)
    if (n == 0) return
    val depth = SNOW_DEPTH[layer]
    // The far layer falls only to the horizon, and the near layer falls to the bottom of the
    // canvas.
    val below = if (layer == 0) hz else h
    if (below <= 0f) return
    val top = -12.dp.toPx()
    val fall = below - top + 12.dp.toPx()
    val base = if (layer == 1) 0.62f else 0.42f
    for (i in 0 until n) {
        val f = SNOW[layer][i]
        // Adding ph before taking % 1 gives each flake its own point in the fall cycle.
        val p = (loop(now, slow, f.fallMs) + f.ph) % 1f
        val y = top + p * fall
        // Wrap into a band wider than the screen so flakes drift in from either side
        var u = ((f.x - yaw * depth + wind * 0.05f * p * depth) % 1.6f + 1.6f) % 1.6f
        // Values above 1.3 move to the left side, so u runs from about -0.3 to 1.3; for example
        // 1.5 becomes -0.1, just off the left edge.
        if (u > 1.3f) u -= 1.6f
        val x = cx + (u - 0.5f) * w * zoom + wave(now, slow, f.swayMs, f.swayPh) * f.sway.dp.toPx() * motion
        if (x < -8f || x > w + 8f || y > below) continue
        // Far flakes fade over the last 26dp above the horizon and reach zero alpha at it.
        val melt = if (layer == 0) smooth((hz - y) / 26.dp.toPx()) else 1f
        val alpha =
            (base * melt * smooth((y - top) / 40.dp.toPx()) *
                    (0.75f + 0.25f * wave(now, slow, 2600L, f.swayPh)))
                .coerceIn(0f, 1f)
        if (alpha <= 0.01f) continue
        // The radius grows gently with zoom: zoom 1 keeps the full radius, and zoom 0.5 gives 0.9
        // of it.
        val r = f.r.dp.toPx() * (0.8f + 0.2f * zoom)
        if (layer == 0) {
            // A unit-radius circle is scaled to 2.4 r, so one fixed DOT_GLOW brush works for every
            // flake size.
            withTransform({
                translate(left = x, top = y)
                scale(r * 2.4f, r * 2.4f, pivot = Offset.Zero)
            }) { drawCircle(DOT_GLOW, 1f, Offset.Zero, alpha * 0.6f) }
            drawCircle(snowTint.copy(alpha = alpha), r * 0.6f, Offset(x, y))
        } else {
            // The image is sized so that 0.72 of its width equals the flake diameter.
            val size = r * 2f / 0.72f
            withTransform({
                // The angle is spin times the elapsed seconds, and taking now modulo 360 s keeps
                // that value small.
                rotate(degrees = f.spin * (now % 360_000) / 1000f, pivot = Offset(x, y))
            }) {
                drawImage(
                    image = crystal,
                    srcOffset = IntOffset.Zero,
                    srcSize = crystalSize,
                    dstOffset = IntOffset((x - size / 2f).toInt(), (y - size / 2f).toInt()),
                    dstSize = IntSize(maxOf(size.toInt(), 1), maxOf(size.toInt(), 1)),
                    alpha = alpha,
                    colorFilter = snowFilter,
                    filterQuality = FilterQuality.Low,
                )
            }
        }
    }
}

/**
 * Lights a point once its distance from (gx, gy), divided by dMax, drops below e*(1+band), with
 * band setting how soft the edge is; for example e 0.5, band 0.2 and a distance ratio of 0.5 give
 * smooth(0.5).
 */
private fun litAmount(e: Float, band: Float, gx: Float, gy: Float, dMax: Float, x: Float, y: Float): Float =
    smooth((e * (1f + band) - hypot(x - gx, y - gy) / dMax) / band)

// Builds the island silhouette from (center, half-width, height) triples in list;
// edge only follows the stretches that rise above the horizon.
private fun buildIsle(
    hz: Float,
    w: Float,
    cx: Float,
    zoom: Float,
    yaw: Float,
    skyH: Float,
    path: Path,
    edge: Path,
    list: FloatArray,
    depth: Float,
) {
    // Both paths are reused, so they are cleared before the new profile is built.
    path.reset()
    edge.reset()
    val n = 72
    path.moveTo(-2f, hz + 1f)
    var open = false
    for (i in 0..n) {
        val x = i * w / n
        val u = (x - cx) / (w * zoom) + 0.5f + yaw * depth
        var h = 0f
        var j = 0
        while (j < list.size) {
            // Each triple holds a center, a half-width and a height, and (1-t²)² falls to zero at
            // the edges; the sine terms roughen the height by up to about 20%.
            val t = (u - list[j]) / list[j + 1]
            if (t > -1f && t < 1f) {
                val b = 1f - t * t
                h += b * b * list[j + 2] * (1f + 0.14f * sin(u * 47f + j) + 0.06f * sin(u * 131f + j * 2f))
            }
            j += 3
        }
        val y = hz - h * skyH * zoom
        path.lineTo(x, y)
        // A new edge subpath starts at each stretch that rises, so separate islands are never
        // joined across flat water.
        if (h > 0.0008f) {
            if (open) edge.lineTo(x, y) else edge.moveTo(x, y)
            open = true
        } else {
            open = false
        }
    }
    // Closing below the horizon and past both screen edges lets the fill cover the full width.
    path.lineTo(w + 2f, hz + 1f)
    path.close()
}

private fun DrawScope.drawRainLayer(
    w: Float,
    h: Float,
    hz: Float,
    cx: Float,
    zoom: Float,
    yaw: Float,
    wind: Float,
    rain: Float,
    rainInk: Color,
    now: Long,
    slow: Long,
    block: Int,
) {
    if (rain <= 0.01f) return
    val below = if (block == 0) hz else h
    if (below <= 0f) return
    val top = -30.dp.toPx()
    // Stronger wind steepens the slant; wind 1 gives 0.3 px sideways for each px of fall.
    val slant = 0.18f + 0.12f * wind
    val stroke = (if (block == 0) 0.8f else 1.1f).dp.toPx()
    // The count comes from the whole table, and rows from the other block are skipped inside the
    // loop.
    val n = (RAIN.size * rain).toInt()
    for (i in 0 until n) {
        val d = RAIN[i]
        if (d[4].toInt() != block) continue
        val p = (loop(now, slow, d[2].toLong()) + d[1]) % 1f
        val y = top + p * (below - top)
        val depth = if (block == 0) 0.5f else 1.2f
        var u = ((d[0] - yaw * depth) % 1.5f + 1.5f) % 1.5f
        if (u > 1.2f) u -= 1.5f
        val x = cx + (u - 0.5f) * w * zoom + slant * (y - top)
        if (x < -20f || x > w + 20f) continue
        val len = d[3].dp.toPx()
        // Drops fade over the last 20dp above their lower limit.
        val alpha = (if (block == 0) 0.22f else 0.3f) * rain * smooth((below - y) / 20.dp.toPx())
        if (alpha <= 0.01f) continue
        drawLine(
            rainInk.copy(alpha = alpha),
            Offset(x - slant * len, y - len),
            Offset(x, y),
            stroke,
            cap = StrokeCap.Round,
        )
    }
}

private fun NightState.updateSkyAnchor(key: Any, yaw: Float, zoom: Float, c: LayoutCoordinates) {
    val hz = rootRect(c).bottom
    val a = skies[key]
    // The entry is replaced only when it is missing or a value differs, so an unchanged layout
    // leaves it untouched.
    if (a == null || a.horizon != hz || a.yaw != yaw || a.zoom != zoom) skies[key] = SkyAnchor(hz, yaw, zoom)
}
