/*
 * Builds the fixed data for an animated sky-and-water scene: aurora ribbons, stars, light rays,
 * islands, a Milky Way band, snow, moon rays, clouds, rain, glitter, wavelets, reeds and lilies,
 * plus the colours and unit brushes used to draw them. Every random layout comes from a fixed
 * seed, so the scene looks the same on every run. Most entries are packed float arrays with a
 * fixed number of floats per item, and the code that draws them must read them in those same
 * steps. Top-level values in a file are set up in source order, so CURTAINS must stay above RAYS
 * and SNOW_COUNT must stay above SNOW.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import kotlin.math.abs
import kotlin.random.Random

// Nine aurora ribbons; those with rays == true carry the light rays. Shifted copies of
// three of them are appended to cover the rest of the wide sky.
private val CURTAINS: List<Curtain> = run {
    // The first five values in each ribbon are horizontal start and end positions, the next two
    // are the seed and alpha, and the lambda picks a colour from a palette object.
    val base = listOf(
        Curtain(-0.15f, 0.52f, 0.33f, 0.64f, 0.05f, 0.17f, 0.62f, false) { it.orchidStar },
        Curtain(1.30f, 2.05f, 0.31f, 0.60f, 0.05f, 0.29f, 0.60f, false) { it.bloomStar },
        Curtain(0.36f, 1.12f, 0.34f, 0.62f, 0.06f, 0.61f, 0.80f, false) { it.bloomStar },
        Curtain(-0.75f, -0.02f, 0.32f, 0.60f, 0.06f, 0.47f, 0.70f, false) { it.orchidStar },
        Curtain(-0.06f, 1.06f, 0.22f, 0.74f, 0.07f, 0.38f, 0.95f, true) { it.bloomStar },
        Curtain(0.98f, 1.95f, 0.25f, 0.70f, 0.07f, 0.83f, 0.85f, true) { it.crownStar },
        Curtain(1.95f, 2.75f, 0.33f, 0.62f, 0.06f, 0.11f, 0.78f, false) { it.bloomStar },
        Curtain(2.45f, 3.20f, 0.31f, 0.64f, 0.05f, 0.71f, 0.62f, false) { it.bloomStar },
        Curtain(1.85f, 3.05f, 0.23f, 0.72f, 0.07f, 0.53f, 0.92f, true) { it.bloomStar },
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
            r.nextFloat() * 1.7f,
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
                rnd.nextFloat() * 1.6f,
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
        floatArrayOf(r.nextFloat() * 1.5f, r.nextFloat(), if (near) 620f + r.nextFloat() * 260f else 1050f + r.nextFloat() * 450f, if (near) 16f + r.nextFloat() * 9f else 6f + r.nextFloat() * 5f, if (near) 1f else 0f)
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
