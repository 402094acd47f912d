/*
 * Gathers the shared data for a layered night scene built in Compose. It declares two composition
 * locals for the scene's layers: one supplies a default `NightState` and one holds the anchor
 * switch. It also defines a fixed "off" palette and moon colors, a travel easing, and the parallax
 * depths. Most scene data is held in `lateinit` lists and arrays, or in `Long` colors that start
 * at zero. All of these must be assigned before any layer reads them.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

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
 * Reading any `lateinit` property here before it is assigned throws
 * `UninitializedPropertyAccessException`, so setup must run before the first draw.
 */
internal lateinit var CURTAINS: List<Curtain>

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
private lateinit var STARS: List<Star>
private lateinit var RAYS: List<Ray>

private lateinit var FAR_ISLES: FloatArray
private lateinit var NEAR_ISLES: FloatArray
private lateinit var MILKY: List<FloatArray>
private lateinit var FIREFLIES: FloatArray

private val SNOW_TILE = 1.6f
private lateinit var SNOW_COUNT: IntArray // how many flakes a layer holds

private lateinit var SNOW_DEPTH: FloatArray
private lateinit var SNOW: List<List<Flake>>

private lateinit var MOON_RAYS: List<FloatArray>

/**
 * These `Long` colors default to 0 rather than being `lateinit`, so an early read returns 0
 * instead of throwing.
 */
private var DAY_SKY_TOP: Long = 0
private var DAY_SKY_MID: Long = 0
private var DAY_SKY_HORIZON: Long = 0
private var DAWN_SKY_MID: Long = 0
private var DAWN_SKY_HORIZON: Long = 0
private var DUSK_SKY_MID: Long = 0
private var DUSK_SKY_HORIZON: Long = 0
private var GOLD_SKY_TOP: Long = 0
private var OVERCAST_TOP: Long = 0
private var OVERCAST_MID: Long = 0
private var OVERCAST_HORIZON: Long = 0
private var DAY_WATER_TOP: Long = 0
private var DAY_WATER_BOTTOM: Long = 0
private var DAY_ISLAND: Long = 0
private var DAY_FAR_ISLE: Long = 0
private var SUN: Long = 0
private var SUN_LOW: Long = 0
private var BIRD: Long = 0
private lateinit var CLOUDS: List<FloatArray>

private const val CLOUD_TILE = 3.8f
private lateinit var CLOUD_PUFF: Brush
private val RAIN_TILE = 1.5f

private lateinit var RAIN: List<FloatArray>

private lateinit var GLITTER: List<FloatArray>

private lateinit var WAVELETS: List<FloatArray>
private lateinit var REEDS: List<FloatArray>
private lateinit var LILIES: List<FloatArray>
private var LILY_PAD: Long = 0
private var LILY_PAD_NIGHT: Long = 0

private var REED_DAY: Long = 0
private var REED_NIGHT: Long = 0
private lateinit var WEDGE: Path
private lateinit var RAY_FADE: Brush
private lateinit var DOT_GLOW: Brush
