/*
 * Gathers the shared data for a layered night scene built in Compose. It declares two composition
 * locals for the scene's layers: one supplies a default `NightState` and one holds the anchor
 * switch. It also defines a fixed "off" palette and moon colors, a travel easing, and the parallax
 * depths. The scene data (tables, colours, brushes) follows, then the entry NightScene, the
 * drawing helpers and the public modifiers.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import app.ghostly.ui.stage.LocalStage
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.LocalDesign
import app.ghostly.ui.theme.LocalReduceMotion
import app.ghostly.ui.theme.LocalSnow
import app.ghostly.ui.theme.Motion
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

/**
 * The night scene's state, provided to the scene's layers.
 */
internal val LocalNight: ProvidableCompositionLocal<NightState> =
    staticCompositionLocalOf { NightState() }

/**
 * Whether the draggable stars/moon read their screen anchors.
 */
internal val LocalAnchorsActive = compositionLocalOf { true }

// Off palette.
private val OFF_SKY_TOP = Color(0xFF08090C)
private val OFF_SKY_MID = Color(0xFF0E1015)
private val OFF_SKY_HORIZON = Color(0xFF171A21)
private val OFF_WATER_TOP = Color(0xFF0A0B0E)
private val OFF_WATER_BOTTOM = Color(0xFF040406)
private val OFF_ISLAND = Color(0xFF0B0C10)
private val OFF_LIGHT = Color(0xFFC3C9D6)
private val OFF_HALO = Color(0xFFC8CCD8)

private val MOON = Color(0xFFD9DFEB)
private val MOONLIGHT =
    Color(0xFFDFE5F2)
private val OFF_GHOST = Color(0xFFB3B8C4)

/**
 * Both control points sit level with the curve's ends, so motion eases in and eases out. The first
 * x of 0.45 makes the start slower than the end, whose x is 0.2.
 */
private val TRAVEL =
    CubicBezierEasing(0.45f, 0f, 0.2f, 1f) // cubic-bezier(.45, 0, .2, 1)

const val TRAVEL_MS = 950

/**
 * The depths rise from stars at 0.22 up to near isles at 1.0, and that order ranks the layers back
 * to front.
 */
private const val DEPTH_STARS = 0.22f // parallax depth of each layer
private const val DEPTH_MOON = 0.30f
private const val DEPTH_AURORA = 0.50f
private const val AURORA_PAD = 0.40f
private const val DEPTH_FAR_ISLES = 0.78f
private const val DEPTH_NEAR_ISLES =
    1.0f
private const val STAR_TILE = 1.7f

private val SNOW_TILE = 1.6f

private const val CLOUD_TILE = 3.8f
private val RAIN_TILE = 1.5f

/*
 * Builds the fixed data for an animated sky-and-water scene: aurora ribbons, stars, light rays,
 * islands, a Milky Way band, snow, moon rays, clouds, rain, glitter, wavelets, reeds and lilies,
 * plus the colours and unit brushes used to draw them. Every random layout comes from a fixed
 * seed, so the scene looks the same on every run. Most entries are packed float arrays with a
 * fixed number of floats per item, and the code that draws them must read them in those same
 * steps. Top-level values in a file are set up in source order, so CURTAINS must stay above RAYS
 * and SNOW_COUNT must stay above SNOW.
 */
// Nine aurora ribbons; those with rays == true carry the light rays. Shifted copies of
// three of them are appended to cover the rest of the wide sky.
internal val CURTAINS: List<Curtain> = run {
    // The first five values in each ribbon are horizontal start and end positions, the next two
    // are the seed and alpha, and the lambda picks a colour from a palette object.
    val base = listOf(
        Curtain(-0.15f, 0.52f, 0.33f, 0.64f, 0.05f, 0.17f, 0.62f, false) { it.warm },
        Curtain(1.30f, 2.05f, 0.31f, 0.60f, 0.05f, 0.29f, 0.60f, false) { it.main },
        Curtain(0.36f, 1.12f, 0.34f, 0.62f, 0.06f, 0.61f, 0.80f, false) { it.main },
        Curtain(-0.75f, -0.02f, 0.32f, 0.60f, 0.06f, 0.47f, 0.70f, false) { it.warm },
        Curtain(-0.06f, 1.06f, 0.22f, 0.74f, 0.07f, 0.38f, 0.95f, true) { it.main },
        Curtain(0.98f, 1.95f, 0.25f, 0.70f, 0.07f, 0.83f, 0.85f, true) { it.cold },
        Curtain(1.95f, 2.75f, 0.33f, 0.62f, 0.06f, 0.11f, 0.78f, false) { it.main },
        Curtain(2.45f, 3.20f, 0.31f, 0.64f, 0.05f, 0.71f, 0.62f, false) { it.main },
        Curtain(1.85f, 3.05f, 0.23f, 0.72f, 0.07f, 0.53f, 0.92f, true) { it.main },
    )
    val trio = listOf(base[0], base[2], base[4])
    // Each offset gives one shifted copy of the trio, and the seed gets 0.13 × (k + 1) added so
    // the copies do not match. For example, base[0] shifted by -1.9 spans -2.05..-1.38 with seed
    // 0.30. This makes 18 ribbons in all. The copies of base[4] keep rays == true, so RAYS also
    // covers them.
    base + listOf(-1.9f, 3.45f, 4.5f).flatMapIndexed { k, s ->
        trio.map { c ->
            Curtain(c.x0 + s, c.x1 + s, c.lift, c.height, c.amp, c.seed + 0.13f * (k + 1), c.alpha, c.rays, c.pick)
        }
    }
}

// Stars spread over a sky 1.7 wide, so horizontal drift reveals more of them.
private val STARS: List<Star> = run {
    val r = Random(11)
    // Positions fall in x 0..1.7 and y 0.05..1.02. The fifth value is 2..4, since nextInt(3)
    // returns 0..2. Stars 4, 23, 42 and 61 are the marked ones.
    List(78) { i ->
        Star(
            r.nextFloat() * STAR_TILE,
            0.05f + r.nextFloat() * 0.97f,
            0.5f + r.nextFloat() * 0.85f,
            r.nextFloat(),
            2 + r.nextInt(3),
            i % 19 == 4, // a few marked stars
        )
    }
}

// Light rays on the curtains flagged with rays only.
private val RAYS: List<Ray> = run {
    val r = Random(5)
    buildList {
        CURTAINS.filter { it.rays }.forEach { c ->
            val n = ((c.x1 - c.x0) * 22f).toInt()
            repeat(n) { j ->
                val x = c.x0 + (j + 0.25f + r.nextFloat() * 0.5f) / n * (c.x1 - c.x0)
                add(Ray(c, x, 1.0f + r.nextFloat() * 1.4f, 0.42f + r.nextFloat() * 0.3f, r.nextFloat()))
            }
        }
    }
}

// Island silhouettes, three floats per island, in a far and a near layer.
private val FAR_ISLES = floatArrayOf(
    0.16f, 0.11f, 0.020f, 1.02f, 0.17f, 0.030f, 1.55f, 0.14f, 0.024f, -0.42f, 0.16f, 0.026f,
    2.05f, 0.15f, 0.028f, 2.62f, 0.12f, 0.022f, 3.20f, 0.18f, 0.030f,
)
/**
 * There are eight near islands and seven far ones, and each array's length must stay a multiple of
 * three.
 */
private val NEAR_ISLES = floatArrayOf(
    -0.04f, 0.15f, 0.036f, 0.90f, 0.09f, 0.022f, 1.32f, 0.19f, 0.042f, 1.90f, 0.12f, 0.030f,
    2.40f, 0.16f, 0.038f, 2.95f, 0.10f, 0.026f, 3.45f, 0.20f, 0.044f, 4.00f, 0.13f, 0.032f,
)

// Soft Milky Way band — four floats per point, clustered around the band's centre line.
private val MILKY: List<FloatArray> = run {
    val r = Random(41)
    List(110) {
        // Adding three uniform values gives a bell-shaped spread, scaled into -1..1 and peaked at
        // 0. For example, 0.9 + 0.8 + 0.7 gives 0.6.
        val across = (r.nextFloat() + r.nextFloat() + r.nextFloat() - 1.5f) / 1.5f
        // The third value is capped at 1 − 0.5·|across|, so points at the band's edges reach at
        // most half. For example, across = 0.6 caps it at 0.7.
        floatArrayOf(r.nextFloat(), across, r.nextFloat() * (1f - 0.5f * abs(across)), r.nextFloat())
    }
}

// Firefly offsets, read as pairs.
private val FIREFLIES = floatArrayOf(
    -0.35f, -0.16f, 0.46f, -0.26f, 0.57f, 0.22f, -0.47f, 0.33f, 0.24f, -0.46f,
    -0.16f, 0.59f, 0.71f, -0.04f, -0.59f, 0.03f, 0.37f, 0.67f, -0.08f, -0.62f,
)

// Snow in three depth layers: flake count and depth factor per layer.
private val SNOW_COUNT = intArrayOf(58, 30, 10)
/**
 * Both arrays are indexed by layer 0..2, so they must match the List(3) in SNOW.
 */
private val SNOW_DEPTH = floatArrayOf(0.35f, 0.70f, 1.25f)

// Flakes per layer; nearer layers fall faster, with bigger flakes and wider drift.
private val SNOW: List<List<Flake>> = run {
    val rnd = Random(97)
    List(3) { layer ->
        List((SNOW_COUNT[layer] * 2.5f).toInt()) {
            // Fall ranges shrink with depth (9000..12499, 7000..9199, 4600..6199), while sizes
            // grow (1.4..2.2, 5.5..7.5, 9.5..13.0).
            val (fall, size) = when (layer) {
                0 -> 9000L + rnd.nextLong(3500) to (1.4f + rnd.nextFloat() * 0.8f)
                1 -> 7000L + rnd.nextLong(2200) to (5.5f + rnd.nextFloat() * 2.0f)
                else -> 4600L + rnd.nextLong(1600) to (9.5f + rnd.nextFloat() * 3.5f)
            }
            // The drift width 4..14 is multiplied by 1 + 0.6·layer, so layer 2 drifts 8.8..30.8.
            // The last value spans -35..35.
            Flake(
                rnd.nextFloat() * SNOW_TILE,
                rnd.nextFloat(),
                fall,
                size,
                3500L + rnd.nextLong(4000),
                (4f + rnd.nextFloat() * 10f) * (1f + layer * 0.6f),
                rnd.nextFloat(),
                (rnd.nextFloat() - 0.5f) * 70f,
            )
        }
    }
}

// Moon rays — per ray: [angle°, length, width, phase], eleven spread around the full circle.
private val MOON_RAYS: List<FloatArray> = run {
    val r = Random(23)
    // The base angles are about 32.7° apart. The jitter is under 14°, so the rays keep their order
    // around the circle. Lengths are 0.55..1.15 and widths 0.6..1.4.
    List(11) { i -> floatArrayOf(i * 360f / 11f + r.nextFloat() * 14f, 0.55f + r.nextFloat() * 0.60f, 0.60f + r.nextFloat() * 0.8f, r.nextFloat()) }
}

// Day sky, water, island, sun and bird colours.
private val DAY_SKY_TOP = Color(0xFF3F7CC4)
private val DAY_SKY_MID = Color(0xFF7DB3E3)
private val DAY_SKY_HORIZON = Color(0xFFCFE5F3)
/**
 * Dawn and dusk define only mid and horizon stops; no top colour is declared for either.
 */
private val DAWN_SKY_MID = Color(0xFFE59AB4)
private val DAWN_SKY_HORIZON = Color(0xFFFFC890)
private val DUSK_SKY_MID = Color(0xFFD9707A)
private val DUSK_SKY_HORIZON = Color(0xFFFFA45E)
private val GOLD_SKY_TOP = Color(0xFF3A4884)
private val OVERCAST_TOP = Color(0xFF6E7987)
private val OVERCAST_MID = Color(0xFF8E98A5)
private val OVERCAST_HORIZON = Color(0xFFABB3BD)
private val DAY_WATER_TOP = Color(0xFF5A8EBE)
private val DAY_WATER_BOTTOM = Color(0xFF1E4466)
private val DAY_ISLAND = Color(0xFF34503F)
private val DAY_FAR_ISLE = Color(0xFF7091A3)
private val SUN = Color(0xFFFFF3D2)
private val SUN_LOW = Color(0xFFFFA45A)
private val BIRD = Color(0xFF29323D)

// Clouds, four floats per cloud; one unit puff brush is scaled per cloud.
private val CLOUDS: List<FloatArray> = run {
    val r = Random(73)
    List(9) {
        // x steps by 0.42 from -0.6, with up to 0.2 of jitter, so the last cloud starts at
        // 2.76..2.96. The third value, 120..230, is the size used to scale CLOUD_PUFF.
        floatArrayOf(it * 0.42f - 0.6f + r.nextFloat() * 0.2f, 0.42f + r.nextFloat() * 0.42f, 120f + r.nextFloat() * 110f, r.nextFloat())
    }
}
/**
 * The brush is centred at the origin with radius 1, so each cloud must translate and scale it. It
 * stays mostly opaque out to 0.55 of the radius before fading.
 */
private val CLOUD_PUFF = Brush.radialGradient(
    0f to Color.White,
    0.55f to Color.White.copy(alpha = 0.80f),
    1f to Color.Transparent,
    center = Offset.Zero, radius = 1f,
)

// Rain — five floats per drop; every third drop is a near one (shorter fall time, longer streak).
private val RAIN: List<FloatArray> = run {
    val r = Random(61)
    List(170) {
        // Indices 0, 3, …, 168 make 57 near drops out of 170.
        val near = it % 3 == 0
        floatArrayOf(r.nextFloat() * RAIN_TILE, r.nextFloat(), if (near) 620f + r.nextFloat() * 260f else 1050f + r.nextFloat() * 450f, if (near) 16f + r.nextFloat() * 9f else 6f + r.nextFloat() * 5f, if (near) 1f else 0f)
    }
}

// Sparkle glitter — five floats each, the last a twinkle period in ms.
private val GLITTER: List<FloatArray> = run {
    val r = Random(17)
    // The second value is the sum of two uniforms minus 1, a triangular spread over -1..1 peaked
    // at 0.
    List(64) { floatArrayOf(r.nextFloat(), (r.nextFloat() + r.nextFloat() - 1f), 0.5f + r.nextFloat(), r.nextFloat(), 900f + r.nextFloat() * 1600f) }
}

// Small water wavelets, four floats each.
private val WAVELETS: List<FloatArray> = run {
    val r = Random(29)
    // The second value spans 0..1.4 rather than 0..1.
    List(34) { floatArrayOf(r.nextFloat(), r.nextFloat() * 1.4f, 0.6f + r.nextFloat() * 0.8f, r.nextFloat()) }
}

// Water reeds, alternating sides: [side(-1 left/1 right), inset, height, ..., phase, kind 0..2]
private val REEDS: List<FloatArray> = run {
    val r = Random(53)
    List(22) { i ->
        val left = if (i % 2 == 0) -1f else 1f
        // Side alternates by i % 2 and kind cycles by i % 3, so the combination repeats every six
        // reeds and each side gets 11. Inset is 2..64, height 60..155 and the fourth value
        // 0.15..0.50.
        floatArrayOf(left, 2f + r.nextFloat() * 62f, 60f + r.nextFloat() * 95f, 0.15f + r.nextFloat() * 0.35f, r.nextFloat(), (i % 3).toFloat())
    }
}

// Lilies — five floats each; the last is a 0/1 flag.
private val LILIES = listOf(
    floatArrayOf(0.13f, 0.30f, 26f, 20f, 1f), floatArrayOf(0.25f, 0.38f, 18f, 140f, 0f),
    floatArrayOf(0.84f, 0.25f, 22f, 250f, 1f), floatArrayOf(0.93f, 0.34f, 15f, 70f, 0f),
    floatArrayOf(0.06f, 0.45f, 20f, 300f, 0f),
)
/**
 * Pads and reeds each have a day and a night colour.
 */
private val LILY_PAD = Color(0xFF2F5C3F)
private val LILY_PAD_NIGHT = Color(0xFF0E1814)
private val REED_DAY = Color(0xFF203427)
private val REED_NIGHT = Color(0xFF06080A)

// Unit wedge with its tip at the origin.
private val WEDGE = Path().apply { moveTo(0f, 0f); lineTo(1f, -1f); lineTo(1f, 1f); close() }
// Vertical fade for a ray over a unit height: strongest at 0.82, transparent at both ends.
private val RAY_FADE = Brush.verticalGradient(
    0f to Color.Transparent,
    0.82f to Color.White.copy(alpha = 0.55f),
    1f to Color.Transparent,
    startY = 0f, endY = 1f,
)

// Soft filled dot: a unit radial fade, transparent at the rim.
private val DOT_GLOW = Brush.radialGradient(
    listOf(Color.White.copy(alpha = 0.55f), Color.Transparent),
    center = Offset.Zero, radius = 1f,
)

/*
 * The public anchor modifiers and colour and shape helpers for drawing the scene (its state,
 * NightState, lives in NightState.kt and is handed down through LocalNight). hueOf, hsv, lerpHue,
 * muted and smooth are pure colour and easing maths. snowCrystal draws a snowflake into an
 * offscreen bitmap.
 */
/** Bounds of this layout in root coordinates, not clipped. */
internal fun LayoutCoordinates.rootRect(): Rect =
    findRootCoordinates().localBoundingBoxOf(this, false)

fun Modifier.nightSky(
    key: Any,
    yaw: Float = 0f,
    zoom: Float = 1f,
): Modifier = composed {
    nightSkyModifier(key, yaw, zoom)
}

fun Modifier.nightGhost(
    key: Any,
    label: String? = null,
    onTap: (() -> Unit)? = null,
): Modifier = composed {
    nightGhostModifier(key, label, onTap)
}

/** Hue (0..360) of a colour, or a neutral fallback when it is a grey. */
internal fun Color.hueOf(fallback: Float): Float {
    val c = this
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
internal fun Float.lerpHue(to: Float, t: Float): Float {
    val from = this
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
internal fun snowCrystal(px: Int): ImageBitmap {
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
internal fun muted(c: Color, vivid: Float): Color {
    // This is luma with Rec. 601 weights. The blue channel is lifted 4% and capped at 1, which
    // gives a cool grey.
    val g = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue
    return lerp(Color(g, g, (g * 1.04f).coerceAtMost(1f), c.alpha), c, vivid.coerceIn(0f, 1f))
}

internal fun smooth(x: Float): Float {
            // This is smoothstep, clamped to 0..1. For x = 0.25 it gives 0.15625.
            val t = x.coerceIn(0f, 1f); return t * t * (3f - 2f * t)
        }

/*
 * Renders a full-screen night backdrop: an animated Canvas sits behind the caller's content. It
 * turns the orb state, the rig's hover and press flags and the stage's current track into animated
 * floats, and writes the page and the energy state into the shared NightState. A song change
 * briefly hides the outfit. A page change sets the camera heading and restarts the StepClock.
 * Paths, graphics layers and cache arrays are remembered once, so they are reused across
 * recompositions instead of being reallocated.
 */
/** Full-screen night backdrop: the scene is drawn on a Canvas behind [content]. */
@Composable
fun NightScene(
    night: NightState,
    orb: OrbState,
    page: Any,
    modifier: Modifier = Modifier,
    blood: Float = 0f,
    content: @Composable BoxScope.() -> Unit,
) {
    val c = Ghost.colors
    val reduce = LocalReduceMotion.current
    val design = LocalDesign.current
    val snowAmount = LocalSnow.current
    val crystal = remember { snowCrystal(96) }
    val stage = LocalStage.current
    val time = LocalAmbientTime.current
    val palette = remember(c.accent) { NightPalette(c.accent) }
    val rig = night.rig
    val scope = rememberCoroutineScope()
    // SideEffect runs only after a composition commits, so night.page never holds a page from a
    // composition that was discarded.
    SideEffect { night.page = page }

    val connected = orb == OrbState.CONNECTED
    // Energy rises over 2000 ms but falls over 1300 ms, so losing the connection dims faster than
    // connecting brightens.
    val energy = animateFloatAsState(
        targetValue = if (connected) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (connected) 2000 else 1300,
            easing = Motion.easeInOut,
        ),
    )
    // The State object is handed over, not its value, so whoever reads night.energySource sees the
    // live animated number without this composable recomposing.
    night.energySource = energy
    val busy = animateFloatAsState(
        targetValue = if (orb == OrbState.CONNECTING) 1f else 0f,
        animationSpec = Motion.quick(500),
    )
    val err = animateFloatAsState(
        targetValue = if (orb == OrbState.ERROR) 1f else 0f,
        animationSpec = Motion.quick(500),
    )
    val hoverA = animateFloatAsState(
        targetValue = if (rig.hover) 1f else 0f,
        animationSpec = Motion.quick(300),
    )
    val press = animateFloatAsState(
        targetValue = if (rig.pressed) 0.93f else 1f,
        animationSpec = Motion.bouncy(),
    )
    // Restarts whenever hover flips, but greets only on the flip to true, and never when reduced
    // motion is on.
    LaunchedEffect(rig.hover) {
        if (rig.hover && !reduce) rig.greet(scope, false, 1200L)
    }
    LaunchedEffect(orb) {
        if (connected && !reduce) rig.greet(scope, true, 1600L)
    }

    // Both derived states are rebuilt when the stage changes. The song key is "artist|title", and
    // it is empty when there is no stage or track.
    val musicOn by remember(stage) { derivedStateOf { stage?.track?.value?.playing ?: false } }
    val song by remember(stage) { derivedStateOf { stage?.track?.value?.let { "${it.artist}|${it.title}" } ?: "" } }
    // Zero disables the outfit hide below, because the check needs replayMs > 0.
    val replayMs = if (reduce) 0 else design.outfitReplayMs
    var outfitOff by remember { mutableStateOf(false) }
    var lastSong by remember { mutableStateOf<String?>(null) }
    // A song change while music plays hides the outfit for replayMs.
    LaunchedEffect(song) {
        val prev = lastSong
        lastSong = song
        // The first run has no previous song, and empty keys mean no track, so neither triggers a
        // hide. Example: "A|x" changing to "A|y" while playing, with replayMs 400, hides the
        // outfit for 400 ms.
        if (prev != null && prev.isNotEmpty() && song.isNotEmpty() && prev != song && replayMs > 0 && musicOn) {
            try {
                outfitOff = true
                delay(replayMs.toLong())
            } finally {
                outfitOff = false
            }
        }
    }

    // Hiding uses a fast 220 ms tween, while reappearing or music starting uses the spring.
    val showtime = animateFloatAsState(
        targetValue = if (musicOn && !outfitOff) 1f else 0f,
        animationSpec = if (outfitOff) tween(220, easing = Motion.ease) else spring(0.5f, 90f),
    )

    val cam = remember { Camera() }
    val move = remember { StepClock(1f) }
    // Starts equal to the page, so the first effect run sees no change of order and the heading is
    // forward.
    var lastPage by remember { mutableStateOf<Any?>(page) }
    LaunchedEffect(page) {
        val last = lastPage
        lastPage = page
        // Travel backwards when both pages are enum entries and the new one comes first.
        cam.heading = if (page is Enum<*> && last is Enum<*> && page.ordinal < last.ordinal) -1f else 1f
        // Without a ghost only the heading is updated, and no travel animation runs.
        if (cam.ghost == null) return@LaunchedEffect
        withFrameNanos {} // wait one frame before moving
        // The clock is reset to 0 and then run for 950 ms, or 220 ms under reduced motion.
        move.set(0f)
        cam.pending = false
        move.run(if (reduce) 220 else TRAVEL_MS)
    }
    val origin = remember { mutableStateOf(Offset.Zero) }
    val auroraBuf = remember { AuroraBuffer() }
    val auroraLayer = rememberGraphicsLayer()
    val auroraReflection = rememberGraphicsLayer()
    val inkLayer = rememberGraphicsLayer()
    val inkReflection = rememberGraphicsLayer()
    // Plain arrays rather than snapshot state: writing to them during drawing never triggers
    // recomposition.
    val reflectCache = remember { longArrayOf(Long.MIN_VALUE, Long.MIN_VALUE) }
    val isles = remember { arrayOf(Path(), Path(), Path(), Path()) }
    val skyClock = remember { longArrayOf(Long.MIN_VALUE, Long.MIN_VALUE) }
    val birdPath = remember { Path() }
    val crescent = remember { Path() }
    val reedPath = remember { Path() }
    Box(
        modifier
            .fillMaxSize()
            .background(OFF_WATER_BOTTOM)
            .onGloballyPositioned { nightScenePositioned(origin, it) }
            .pointerInput(night) {
                awaitPointerEventScope { trackNightPointer(night, origin) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .nightSceneCamera(cam, move, reduce),
        ) {
            val w = size.width
            val h = size.height
            if (w < 1f || h < 1f) return@Canvas
            val now = time.value
            val slow = if (reduce) 3L else 1L
            val motion = if (reduce) 0.2f else 1f
            val e = energy.value
            val pg = night.page
            val o = origin.value

            // Wall clock, sampled at most once a second: time of day and weather.
            if (skyClock[0] == Long.MIN_VALUE || abs(now - skyClock[0]) >= 1000L) {
                skyClock[0] = now
                skyClock[1] = localWallClockMs()
            }
            val dl = dayLight(minuteOfDay(skyClock[1]))
            val weather = weatherAt(skyClock[1])
            val dayK = dl.day
            val nightK = 1f - dayK
            val over = if (weather.kind == Weather.CLEAR) 0f else weather.amount
            val rain = if (weather.kind == Weather.RAIN) weather.amount else 0f
            val snowAmt = max(snowAmount, if (weather.kind == Weather.SNOW) weather.amount else 0f)

            // Camera: the page's sky anchor and ghost; a page change travels from where it was.
            val sky = night.skies[pg]
            val tHz = ((sky?.horizon ?: (h * 0.62f + o.y)) - o.y).coerceIn(h * 0.15f, h)
            val tGhost = night.ghosts[pg]?.translate(-o.x, -o.y) ?: cam.ghost
            if (cam.drawnPage != pg) {
                if (cam.drawnPage != null && cam.ghost != null) {
                    val k0 = if (cam.pending) 0f else TRAVEL.transform(move.value)
                    cam.fromZoom = lerp(cam.fromZoom, cam.zoom, k0)
                    cam.fromYaw = lerp(cam.fromYaw, cam.yaw, k0)
                    cam.fromHorizon = lerp(cam.fromHorizon, cam.horizon, k0)
                    cam.fromGhost = lerp(cam.fromGhost ?: cam.ghost!!, cam.ghost!!, k0)
                    cam.pending = true
                } else {
                    cam.fromZoom = sky?.zoom ?: 1f
                    cam.fromYaw = sky?.yaw ?: 0f
                    cam.fromHorizon = tHz
                    cam.fromGhost = tGhost
                }
                cam.drawnPage = pg
            }
            cam.zoom = sky?.zoom ?: 1f
            cam.yaw = sky?.yaw ?: 0f
            cam.horizon = tHz
            cam.ghost = tGhost
            val k = if (cam.pending) 0f else TRAVEL.transform(move.value)
            val zoom = lerp(cam.fromZoom, cam.zoom, k)
            val hz = lerp(cam.fromHorizon, cam.horizon, k)
            val pointer = night.pointer?.minus(o)
            // A hovering mouse tilts the view a little.
            val yaw = lerp(cam.fromYaw, cam.yaw, k) +
                (if (night.mouse && pointer != null) (pointer.x / w - 0.5f) * 0.03f * motion else 0f)
            val ghost = cam.ghost?.let { g -> cam.fromGhost?.let { lerp(it, g, k) } ?: g }
            val cx = w / 2f
            val skyH = hz
            val gx = ghost?.center?.x ?: cx
            val gy = ghost?.center?.y ?: hz
            val gs = if (ghost != null) min(ghost.width, ghost.height) else 0f
            val dMax = hypot(w, h)
            // The gaze eases toward the pointer.
            val dt = (now - cam.lastMs).coerceIn(0L, 100L)
            cam.lastMs = now
            val want = if (pointer != null && gs > 0f)
                Offset(((pointer.x - gx) / (gs * 2f)).coerceIn(-1f, 1f), ((pointer.y - gy) / (gs * 2f)).coerceIn(-1f, 1f))
            else Offset.Zero
            cam.look += (want - cam.look) * (1f - exp(-dt / 140f))

            // 1. Sky: three stops from night, day, gold and overcast.
            val vivid = 0.35f + 0.65f * e
            val golden = dl.morning > 0.5f
            val skyTop = skyStop(vivid, dayK, vivid, dl, over, lerp(OFF_SKY_TOP, palette.skyTop, e), DAY_SKY_TOP, GOLD_SKY_TOP, OVERCAST_TOP, 0.5f)
            val skyMid = skyStop(vivid, dayK, vivid, dl, over, lerp(OFF_SKY_MID, palette.skyMid, e), DAY_SKY_MID,
                if (golden) DAWN_SKY_MID else DUSK_SKY_MID, OVERCAST_MID, 1f)
            val skyLow = skyStop(vivid, dayK, vivid, dl, over, lerp(OFF_SKY_HORIZON, palette.skyHorizon, e), DAY_SKY_HORIZON,
                if (golden) DAWN_SKY_HORIZON else DUSK_SKY_HORIZON, OVERCAST_HORIZON, 1f)
            drawRect(Brush.verticalGradient(0f to skyTop, 0.55f to skyMid, 1f to skyLow, startY = 0f, endY = hz), size = Size(w, hz))
            val light = lerp(OFF_LIGHT, palette.light, e)
            val halo = lerp(OFF_HALO, palette.halo, e)

            // Stars and the milky way, lit outward from the ghost as the energy rises.
            val starK = nightK * (1f - over)
            if (starK > 0.01f) {
                for (s in STARS) {
                    var u = ((s.x - yaw * DEPTH_STARS) % STAR_TILE + STAR_TILE) % STAR_TILE
                    if (u > STAR_TILE - 0.2f) u -= STAR_TILE
                    val x = sx(cx, 0f, w, zoom, u, 0f)
                    val y = sy(hz, skyH, zoom, s.y)
                    if (x < -6f || x > w + 6f || y < -6f || y > hz) continue
                    val tw = 0.55f + 0.45f * wave(now, slow, s.speed * 1000L, s.tw)
                    val a = (starK * tw * (0.45f + 0.55f * litAmount(e, 0.25f, gx, gy, dMax, x, y))).coerceIn(0f, 1f)
                    val r = s.r.dp.toPx() * (0.8f + 0.2f * zoom)
                    drawCircle(light.copy(alpha = a), r, Offset(x, y))
                    if (s.glint) {
                        drawLine(light.copy(alpha = a * 0.5f), Offset(x - r * 5f, y), Offset(x + r * 5f, y), 0.8f.dp.toPx())
                        drawLine(light.copy(alpha = a * 0.5f), Offset(x, y - r * 5f), Offset(x, y + r * 5f), 0.8f.dp.toPx())
                    }
                }
                for (m in MILKY) {
                    val x = sx(cx, yaw, w, zoom, -0.1f + 1.2f * m[0], DEPTH_STARS)
                    val y = sy(hz, skyH, zoom, 0.95f - 0.5f * m[0] + m[1] * 0.08f)
                    if (x < -10f || x > w + 10f || y > hz) continue
                    val a = starK * m[2] * (0.25f + 0.1f * wave(now, slow, 6000L, m[3]))
                    val r = (1.5f + 3f * m[2]).dp.toPx() * zoom
                    withTransform({ translate(x, y); scale(r, r, pivot = Offset.Zero) }) {
                        drawCircle(DOT_GLOW, 1f, Offset.Zero, a.coerceIn(0f, 1f), colorFilter = ColorFilter.tint(halo, BlendMode.Modulate))
                    }
                }
                nebula(zoom, w, starK, cx, yaw, hz, skyH, 0.32f, 0.78f, 160f, halo, 0.10f + 0.12f * e)
                nebula(zoom, w, starK, cx, yaw, hz, skyH, 0.86f, 0.52f, 120f, light, 0.06f + 0.10f * e)
            }

            // Moon with its rays, sun, clouds and birds.
            val moonK = nightK * smooth((dl.moonAlt + 0.05f) / 0.15f)
            val mx = sx(cx, yaw, w, zoom, 0.2f + 0.6f * dl.moonPath, DEPTH_MOON)
            val my = sy(hz, skyH, zoom, 0.2f + 0.6f * max(dl.moonAlt, 0f))
            if (moonK > 0.01f) {
                val mr = 15.dp.toPx() * zoom
                val fade = 1f - 0.7f * over
                drawCircle(Brush.radialGradient(listOf(MOONLIGHT.copy(alpha = 0.30f * moonK * fade), Color.Transparent), Offset(mx, my), mr * 5f), mr * 5f, Offset(mx, my))
                val spin = loop(now, slow, 240_000L) * 360f
                for (ray in MOON_RAYS) {
                    val a = moonK * fade * (0.05f + 0.04f * wave(now, slow, 7000L, ray[3]))
                    withTransform({
                        translate(mx, my)
                        rotate(ray[0] + spin, pivot = Offset.Zero)
                        scale(mr * 3.2f * ray[1], mr * 0.22f * ray[2], pivot = Offset.Zero)
                    }) { drawPath(WEDGE, MOONLIGHT.copy(alpha = a)) }
                }
                crescent.reset()
                crescent.op(
                    Path().apply { addOval(Rect(Offset(mx, my), mr)) },
                    Path().apply { addOval(Rect(Offset(mx - mr * 0.42f, my - mr * 0.12f), mr * 0.92f)) },
                    PathOperation.Difference,
                )
                drawCircle(MOON.copy(alpha = 0.10f * moonK), mr, Offset(mx, my))
                drawPath(crescent, MOON.copy(alpha = moonK * fade))
            }
            val sunK = smooth((dl.sunAlt + 0.08f) / 0.2f)
            val sunX = sx(cx, yaw, w, zoom, 0.1f + 0.8f * dl.sunPath, DEPTH_MOON)
            val sunY = sy(hz, skyH, zoom, 0.06f + 0.7f * max(dl.sunAlt, 0f))
            val sunCol = lerp(SUN_LOW, SUN, smooth(dl.sunAlt / 0.35f))
            if (sunK > 0.01f) {
                val sr = 20.dp.toPx() * zoom
                drawCircle(Brush.radialGradient(listOf(sunCol.copy(alpha = 0.55f * sunK * (1f - 0.7f * over)), Color.Transparent), Offset(sunX, sunY), sr * 7f), sr * 7f, Offset(sunX, sunY))
                drawCircle(sunCol.copy(alpha = sunK * (1f - 0.6f * over)), sr, Offset(sunX, sunY))
            }
            val cloudA = 0.16f + 0.34f * dayK + 0.45f * over
            val cloudInk = ColorFilter.tint(lerp(lerp(Color(0xFF2B303B), OFF_HALO, 0.1f), Color.White, dayK * (1f - 0.35f * over)), BlendMode.Modulate)
            for (cl in CLOUDS) {
                var u = ((cl[0] + loop(now, slow, 900_000L) * CLOUD_TILE - yaw * 0.4f) % CLOUD_TILE + CLOUD_TILE) % CLOUD_TILE
                if (u > CLOUD_TILE - 0.8f) u -= CLOUD_TILE
                val x = sx(cx, 0f, w, zoom, u, 0f)
                val y = sy(hz, skyH, zoom, cl[1])
                val r = cl[2].dp.toPx() * zoom
                if (x < -r * 1.6f || x > w + r * 1.6f) continue
                for (j in 0 until 3) {
                    val px = x + (j - 1) * r * 0.6f
                    val py = y + (if (j == 1) -0.18f else 0.08f) * r + wave(now, slow, 9000L, cl[3] + j * 0.3f) * r * 0.03f
                    val pr = r * (if (j == 1) 0.8f else 0.55f)
                    withTransform({ translate(px, py); scale(pr, pr * 0.6f, pivot = Offset.Zero) }) {
                        drawCircle(CLOUD_PUFF, 1f, Offset.Zero, cloudA.coerceIn(0f, 1f), colorFilter = cloudInk)
                    }
                }
            }
            val birdK = dayK * (1f - over)
            if (birdK > 0.2f) {
                birdPath.reset()
                val run = loop(now, slow, 120_000L)
                for (i in 0 until 3) {
                    val x = sx(cx, 0f, w, zoom, -0.3f + 1.6f * run + i * 0.035f, 0f)
                    val y = sy(hz, skyH, zoom, 0.66f + abs(i - 1) * 0.03f)
                    val s = 7.dp.toPx() * zoom
                    val flap = wave(now, slow, 700L, i * 0.3f) * 0.5f * motion
                    birdPath.moveTo(x - s, y - s * (0.4f + flap))
                    birdPath.quadraticTo(x - s * 0.4f, y - s * 0.5f, x, y)
                    birdPath.quadraticTo(x + s * 0.4f, y - s * 0.5f, x + s, y - s * (0.4f + flap))
                }
                drawPath(birdPath, BIRD.copy(alpha = birdK), style = Stroke(1.4f.dp.toPx(), cap = StrokeCap.Round))
            }
            val snowTint = lerp(light, Color.White, 0.5f + 0.5f * dayK)
            val snowFilter = ColorFilter.tint(snowTint, BlendMode.Modulate)
            val crystalSize = IntSize(crystal.width, crystal.height)
            val wind = 0.5f + 0.5f * wave(now, slow, 20_000L)
            val rainInk = lerp(light, Color.White, dayK)
            drawRainLayer(w, h, hz, cx, zoom, yaw, wind, rain, rainInk, now, slow, 0)
            drawSnow(w, h, hz, cx, zoom, yaw, wind, snowAmt, motion, snowTint, crystal, crystalSize, snowFilter, now, slow, 0)

            // 2. Aurora: columns through AuroraBuffer at half width into auroraLayer, then its reflection.
            val glowK = (1f - 0.85f * dayK) * (1f - 0.6f * over)
            val ph1 = loop(now, slow, 23_000L)
            val ph2 = loop(now, slow, 31_000L)
            val yawA = yaw * DEPTH_AURORA
            val x0 = cx - (0.5f + AURORA_PAD) * w * zoom
            if (e > 0.01f && glowK > 0.01f) {
                val cols = ((1f + 2f * AURORA_PAD) * w * zoom / 2f).toInt().coerceAtLeast(1)
                auroraBuf.prepareColumns(cols, w * zoom, 2f, yawA)
                val key = (((e.toBits() * 31L + glowK.toBits()) * 31L + hz.toBits()) * 31L + gx.toBits()) * 31L + gy.toBits()
                if (auroraBuf.ms != now || auroraBuf.yaw != yawA || auroraBuf.palette !== palette || reflectCache[1] != key) {
                    auroraBuf.ms = now
                    auroraBuf.yaw = yawA
                    auroraBuf.palette = palette
                    reflectCache[1] = key
                    auroraLayer.record(IntSize(cols, ceil(hz).toInt().coerceAtLeast(1))) {
                        nightSceneAurora(
                            auroraBuf, palette, hz, skyH * zoom, 0.25f, ph1, ph2,
                            loop(now, slow, 17_000L), loop(now, slow, 41_000L), loop(now, slow, 9_000L),
                            e, (gx - x0) / 2f, gy, dMax, glowK,
                        )
                    }
                    auroraReflection.record(IntSize(cols, ceil(hz).toInt().coerceAtLeast(1))) { nightSceneAuroraLayer(auroraLayer) }
                    auroraReflection.alpha = 0.28f
                }
                withTransform({ translate(x0, 0f); scale(2f, 1f, pivot = Offset.Zero) }) { nightSceneAuroraLayer(auroraLayer) }
            }

            // 3. Rays from the curtains' lower edges.
            if (e > 0.01f && glowK > 0.01f) {
                for (r in RAYS) {
                    val x = x0 + (r.x - yawA + AURORA_PAD) * w * zoom
                    if (x < -10f || x > w + 10f) continue
                    val cu = r.curtain
                    val edgeY = hz - (cu.lift + cu.amp * cu.edge(r.x, ph1, ph2)) * skyH * zoom
                    val a = r.envelope * cu.alpha * glowK * litAmount(e, 0.25f, gx, gy, dMax, x, edgeY) *
                        (0.35f + 0.35f * wave(now, slow, 5_000L, r.ph))
                    if (a <= 0.01f) continue
                    val tall = r.tall * skyH * zoom
                    val rw = r.width.dp.toPx()
                    withTransform({ translate(x, edgeY - tall); scale(rw, tall, pivot = Offset.Zero) }) {
                        drawRect(RAY_FADE, size = Size(1f, 1f), alpha = a.coerceIn(0f, 1f), colorFilter = ColorFilter.tint(light, BlendMode.Modulate))
                    }
                }
            }

            // Isles, far then near, rebuilt only when the framing changes.
            val isleKey = (((hz.toBits() * 31L + yaw.toBits()) * 31L + zoom.toBits()) * 31L + w.toBits())
            if (reflectCache[0] != isleKey) {
                buildIsle(hz, w, cx, zoom, yaw, skyH, isles[0], isles[1], FAR_ISLES, DEPTH_FAR_ISLES)
                buildIsle(hz, w, cx, zoom, yaw, skyH, isles[2], isles[3], NEAR_ISLES, DEPTH_NEAR_ISLES)
                reflectCache[0] = isleKey
            }
            val island = lerp(lerp(OFF_ISLAND, palette.island, e), muted(DAY_ISLAND, vivid), dayK)
            val farIsle = lerp(lerp(island, skyLow, 0.3f), muted(DAY_FAR_ISLE, vivid), dayK)
            drawPath(isles[0], farIsle)
            drawPath(isles[2], island)
            if (e > 0.01f) drawPath(isles[3], halo.copy(alpha = 0.35f * e * nightK), style = Stroke(1.dp.toPx()))

            // Water, with the aurora and isles mirrored in it.
            val waterTop = lerp(lerp(OFF_WATER_TOP, palette.waterTop, e), muted(DAY_WATER_TOP, vivid), dayK * (1f - 0.4f * over))
            val waterBottom = lerp(lerp(OFF_WATER_BOTTOM, palette.waterBottom, e), muted(DAY_WATER_BOTTOM, vivid), dayK * (1f - 0.4f * over))
            drawRect(Brush.verticalGradient(listOf(waterTop, waterBottom), startY = hz, endY = h), Offset(0f, hz), Size(w, h - hz))
            clipRect(top = hz) {
                withTransform({ scale(1f, -1f, pivot = Offset(0f, hz)) }) {
                    drawPath(isles[0], farIsle.copy(alpha = 0.45f))
                    drawPath(isles[2], island.copy(alpha = 0.6f))
                }
                if (e > 0.01f && glowK > 0.01f) {
                    withTransform({ translate(x0, 0f); scale(2f, -1f, pivot = Offset(0f, hz)) }) { drawLayer(auroraReflection) }
                }
            }
            for (wv in WAVELETS) {
                val depthK = (wv[1] / 1.4f)
                val y = hz + depthK * depthK * (h - hz)
                var u = ((wv[0] - yaw) % 1.2f + 1.2f) % 1.2f
                if (u > 1.1f) u -= 1.2f
                val x = sx(cx, 0f, w, zoom, u, 0f) + wave(now, slow, 6_000L, wv[3]) * 6.dp.toPx() * motion
                val half = wv[2] * (4f + 20f * depthK).dp.toPx() * zoom
                val a = (0.07f + 0.05f * wave(now, slow, 3_000L, wv[3])) * (0.5f + 0.5f * max(e, dayK))
                drawLine(light.copy(alpha = a.coerceIn(0f, 1f)), Offset(x - half, y), Offset(x + half, y), 1.dp.toPx(), StrokeCap.Round)
            }
            for (g in GLITTER) {
                val x = sx(cx, yaw, w, zoom, g[0], 0.6f)
                val y = hz + (0.04f + 0.5f * abs(g[1])) * (h - hz)
                val tw = (0.5f + 0.5f * wave(now, slow, g[4].toLong(), g[3])).pow(4f)
                val a = e * glowK * tw * litAmount(e, 0.25f, gx, gy, dMax, x, y) * 0.7f
                if (a <= 0.01f || x < 0f || x > w) continue
                val s = g[2] * 2.dp.toPx()
                drawLine(light.copy(alpha = a), Offset(x - s, y), Offset(x + s, y), 0.8f.dp.toPx())
                drawLine(light.copy(alpha = a), Offset(x, y - s * 0.6f), Offset(x, y + s * 0.6f), 0.8f.dp.toPx())
            }
            shimmer(w, h, hz, zoom, motion, now, slow, mx, my, MOONLIGHT, moonK * (1f - over) * 0.8f, 1f)
            shimmer(w, h, hz, zoom, motion, now, slow, sunX, sunY, sunCol, sunK * (1f - over) * 0.9f, 1.6f)
            if (ghost != null) shimmer(w, h, hz, zoom, motion, now, slow, gx, gy, halo, e * glowK * 0.7f, 1.2f)
            // Rings: rain drops on the water, and one under the ghost when it is poked.
            for (i in 0 until (24 * rain).toInt()) {
                val d = RAIN[i]
                ring(hz, h, zoom, rainInk, sx(cx, 0f, w, zoom, d[0] / RAIN_TILE, 0f), hz + (0.08f + 0.9f * d[1]) * (h - hz),
                    (loop(now, slow, 1_400L) + d[1]) % 1f, 18f, 0.35f * rain)
            }
            val squish = rig.squish.value
            if (ghost != null && abs(squish) > 0.01f) ring(hz, h, zoom, halo, gx, max(ghost.bottom, hz + 4f), 1f - abs(squish), 60f, 0.6f)

            // Reeds at both sides of the water and the lilies on it.
            val reedCol = lerp(REED_NIGHT, REED_DAY, dayK)
            for (rd in REEDS) {
                val side = rd[0]
                val bx = if (side < 0f) rd[1].dp.toPx() else w - rd[1].dp.toPx()
                val tall = rd[2].dp.toPx()
                val tipX = bx - side * rd[3] * tall * 0.35f + wave(now, slow, 4_200L, rd[4]) * 5.dp.toPx() * motion
                val tipY = h - tall
                reedPath.reset()
                reedPath.moveTo(bx, h)
                reedPath.quadraticTo(bx, h - tall * 0.55f, tipX, tipY)
                drawPath(reedPath, reedCol, style = Stroke((1.6f + rd[5] * 0.8f).dp.toPx(), cap = StrokeCap.Round))
                if (rd[5] == 1f) {
                    val hw = 2.6f.dp.toPx()
                    drawRoundRect(reedCol, Offset(tipX - hw, tipY + tall * 0.06f), Size(hw * 2f, tall * 0.16f), CornerRadius(hw))
                }
            }
            val padCol = lerp(LILY_PAD_NIGHT, LILY_PAD, dayK)
            for (ly in LILIES) {
                val x = ly[0] * w
                val y = hz + (1f - ly[1]) * (h - hz) + wave(now, slow, 5_000L, ly[3] / 360f) * 1.5f.dp.toPx() * motion
                val r = ly[2].dp.toPx()
                drawArc(padCol, ly[3] + 20f, 320f, true, Offset(x - r, y - r * 0.38f), Size(r * 2f, r * 0.76f))
                if (ly[4] == 1f) {
                    val lit = litAmount(e, 0.25f, gx, gy, dMax, x, y)
                    withTransform({ translate(x, y - r * 0.15f); scale(r * 1.4f, r * 1.4f, pivot = Offset.Zero) }) {
                        drawCircle(DOT_GLOW, 1f, Offset.Zero, (0.6f * lit * nightK).coerceIn(0f, 1f), colorFilter = ColorFilter.tint(halo, BlendMode.Modulate))
                    }
                    for (p in 0 until 5) {
                        val ang = p * TAU / 5f
                        drawCircle(lerp(Color(0xFFE9DDE6), light, 0.5f), r * 0.17f, Offset(x + cos(ang) * r * 0.22f, y - r * 0.15f + sin(ang) * r * 0.1f))
                    }
                }
            }

            // Fireflies around the ghost while connected.
            if (ghost != null && e > 0.01f) {
                for (i in 0 until FIREFLIES.size / 2) {
                    val fx = gx + FIREFLIES[2 * i] * gs * 1.6f + wave(now, slow, 5_200L + i * 310L, i * 0.13f) * 10.dp.toPx() * motion
                    val fy = gy + FIREFLIES[2 * i + 1] * gs * 1.2f + wave(now, slow, 4_300L + i * 270L, i * 0.29f) * 8.dp.toPx() * motion
                    val a = e * (0.4f + 0.6f * nightK) * (0.5f + 0.5f * wave(now, slow, 2_300L + i * 190L, i * 0.37f)).pow(2f)
                    if (a <= 0.01f) continue
                    val r = 7.dp.toPx()
                    withTransform({ translate(fx, fy); scale(r, r, pivot = Offset.Zero) }) {
                        drawCircle(DOT_GLOW, 1f, Offset.Zero, a, colorFilter = ColorFilter.tint(halo, BlendMode.Modulate))
                    }
                    drawCircle(light.copy(alpha = a), 1.3f.dp.toPx(), Offset(fx, fy))
                }
            }

            // 4. Weather in front.
            drawRainLayer(w, h, hz, cx, zoom, yaw, wind, rain, rainInk, now, slow, 1)
            drawSnow(w, h, hz, cx, zoom, yaw, wind, snowAmt, motion, snowTint, crystal, crystalSize, snowFilter, now, slow, 1)
            drawSnow(w, h, hz, cx, zoom, yaw, wind, snowAmt, motion, snowTint, crystal, crystalSize, snowFilter, now, slow, 2)

            // 5. Ghost glow and the ghost at its spot for this page.
            if (ghost != null && gs >= 1f) {
                val size = gs * press.value
                val l = (size * 1.6f).toInt().coerceAtLeast(1)
                val phase = loop(now, slow, 3_600L)
                val bob = wave(now, slow, 3_600L) * 3.dp.toPx() * motion
                val left = gx - l / 2f
                val top = gy - l / 2f + bob
                val glowA = ((0.2f + 0.6f * e + 0.2f * hoverA.value) * (1f - 0.5f * dayK)).coerceIn(0f, 1f)
                inkLayer.record(IntSize(l, l)) {
                    nightSceneGlow(l, size, mascotShape(size), phase, err.value, motion, SolidColor(halo), SolidColor(light))
                }
                val blur = 14.dp.toPx()
                inkLayer.renderEffect = BlurEffect(blur, blur, TileMode.Decal)
                inkLayer.alpha = glowA
                inkReflection.record(IntSize(l, l)) { drawLayer(inkLayer) }
                inkReflection.alpha = 0.3f
                translate(left, top) { drawLayer(inkLayer) }
                if (ghost.bottom > hz - l) clipRect(top = hz) {
                    withTransform({ translate(left, 0f); scale(1f, -1f, pivot = Offset(0f, hz)) }) {
                        translate(0f, top) { drawLayer(inkReflection) }
                    }
                }
                if (busy.value > 0.01f) {
                    val rr = size * 0.62f
                    drawArc(halo.copy(alpha = busy.value), loop(now, slow, 1_100L) * 360f, 100f, false,
                        Offset(gx - rr, gy + bob - rr), Size(rr * 2f, rr * 2f), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
                }
                val bp = loop(now, slow, 4_700L)
                val blink = if (bp > 0.965f) sin(PI.toFloat() * (bp - 0.965f) / 0.035f) else 0f
                val sleepy = (1f - e) * (1f - busy.value) * (1f - hoverA.value)
                translate(left, top) {
                    nightSceneGhost(
                        l, size, cam.look, squish, blink, (0.35f + 0.65f * e + 0.25f * hoverA.value).coerceAtMost(1f), err.value,
                        lerp(OFF_GHOST, palette.ghostTone, e), sleepy, rig.expr,
                        showtime.value * (0.5f + 0.5f * wave(now, slow, 520L)), showtime.value, phase,
                        rig.waveR.value, rig.waveL.value, motion, sleepy * nightK, 0.35f + 0.65f * e, blood, now, slow,
                    )
                }
            }
        }
        // Composed after the Canvas, so the content draws on top of the scene; the modifiers in it
        // reach this scene's state through LocalNight.
        CompositionLocalProvider(LocalNight provides night) { content() }
    }
}

/*
 * Draws parts of a night scene onto a DrawScope: sky blooms, a shimmering reflection column with
 * glints below the horizon, and spreading ripple ovals, plus the colour blend for one sky gradient
 * stop. Positions come from sx and sy, which map world coordinates to screen coordinates using the
 * horizon, yaw and zoom. Animation comes from loop and wave, which are driven by the caller's
 * clock `now` and a `slow` factor that stretches every period.
 */
/** Glint table for the shimmer: one entry per glint. */
private val GLINTS: List<FloatArray> = List(38) { i ->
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
private val SHIMMER_GLOW: Brush = Brush.radialGradient(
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

    // 1) The column glow: SHIMMER_GLOW stretched into an ellipse and tinted.
    withTransform({
        translate(lx, hz + depthH * 0.32f)
        // The ellipse is centred 32% down the column, with a half-height of 42% of the column's
        // depth.
        scale(colW, depthH * 0.42f, pivot = Offset.Zero)
    }) {
        drawCircle(SHIMMER_GLOW, radius = 1f, center = Offset.Zero,
            alpha = (0.55f * power).coerceIn(0f, 1f),
            colorFilter = ColorFilter.tint(tint, BlendMode.Modulate))
    }

    // 2) Scattered wave-glints drifting down the path.
    val stroke = 1.1f.dp.toPx()
    for (g in GLINTS) {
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

/*
 * Draws parts of an animated night scene: snow and rain in two depth layers, an island silhouette
 * and a soft light falloff. Motion is driven by the time values through loop and wave, and
 * horizontal position shifts by yaw times a per-layer depth for parallax, wrapping inside a band
 * wider than the screen. Layer or block 0 stays above the horizon hz, while the other layer falls
 * the full height h. updateSkyAnchor keeps the horizon, yaw and zoom of each key in skies.
 */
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
        var u = ((f.x - yaw * depth + wind * 0.05f * p * depth) % SNOW_TILE + SNOW_TILE) % SNOW_TILE
        // Values above 1.3 move to the left side, so u runs from about -0.3 to 1.3; for example
        // 1.5 becomes -0.1, just off the left edge.
        if (u > 1.3f) u -= SNOW_TILE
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
        var u = ((d[0] - yaw * depth) % RAIN_TILE + RAIN_TILE) % RAIN_TILE
        if (u > 1.2f) u -= RAIN_TILE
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
    val hz = c.rootRect().bottom
    val a = skies[key]
    // The entry is replaced only when it is missing or a value differs, so an unchanged layout
    // leaves it untouched.
    if (a == null || a.horizon != hz || a.yaw != yaw || a.zoom != zoom) skies[key] = SkyAnchor(hz, yaw, zoom)
}

/*
 * Provides Compose modifiers that tie scene elements to a shared NightState read from a
 * composition local, plus a draw helper. The sky and ghost modifiers write their layout bounds
 * into that state only while the anchors-active local is true. The ghost modifier also adds button
 * semantics, a hand hover icon and a click handler that runs the caller's callback and then pokes
 * the scene's rig. Hover, press and page-match changes drive a launched effect. nightColorDraw
 * scales saturation by the state's energy.
 */
/**
 * Reports the sky's placement to the scene while anchors are active; otherwise leaves the modifier unchanged.
 */
@Composable
private fun Modifier.nightSkyModifier(key: Any, yaw: Float, zoom: Float): Modifier {
    val night = LocalNight.current
    if (!LocalAnchorsActive.current) return this
    // The callback is remembered on all four inputs, so it is rebuilt only when the key, yaw or
    // zoom changes.
    return onGloballyPositioned(remember(night, key, yaw, zoom) { { it: LayoutCoordinates -> night.updateSkyAnchor(key, yaw, zoom, it) } })
}

private fun nightGhostPlaced(night: NightState, key: Any, coordinates: LayoutCoordinates) {
    val r = coordinates.rootRect()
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
    val hovered = interaction.collectIsHoveredAsState()
    val pressed = interaction.collectIsPressedAsState()
    // True when the scene's current page equals this ghost's key.
    val mine = night.page == key

    // The effect is cancelled and restarted each time hovered, pressed or mine changes.
    LaunchedEffect(hovered.value, pressed.value, mine) { nightGhostSync(mine, night, hovered, pressed) }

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

/*
 * Builds the pieces of a night scene: a colour-matrix redraw tied to the ambient night state,
 * capture of the scene's root position, a zoom-and-blur camera bump, aurora curtains, a masked
 * ghost glow and the posed ghost. The aurora pass reuses one AuroraBuffer and rebuilds its mesh
 * for each curtain, so that each curtain is drawn with its own brush. The glow and ghost both
 * centre a gs-sized figure inside an l-sized square layer.
 */
/**
 * Night colour transform: redraws the content through a colour matrix derived from [floor] and
 * the ambient [NightState].
 */
fun Modifier.nightColor(floor: Float = 0f): Modifier = composed {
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
    origin.value = coordinates.positionInRoot()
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
            buffer.mesh.column(x.toFloat(), yy - hpx, hpx * 1.08f, a)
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
            blood * (0.78f + 0.22f * wave(now, slow, 2600L)),
        )
    }
}
