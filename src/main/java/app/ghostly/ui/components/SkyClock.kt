/*
 * Turns a local wall-clock reading into sky and weather state. minuteOfDay reduces epoch millis to
 * minutes into the day, and dayLight maps those minutes to sun and moon arcs plus light, golden
 * and morning factors. weatherAt picks the 25-minute slot holding the time and rolls its kind with
 * weatherOf. It fades the amount at edges where a neighbouring slot rolls a different kind. The
 * checks run in order: ShowClock.clear first, then weatherOverride, then the hashed roll.
 */
package app.ghostly.ui.components

import kotlin.math.PI
import kotlin.math.sin

// ── Wall-clock time, a 24-hour timeline ──────────────────────────────────────
// [localWallClockMs] is the local wall-clock (epoch millis plus the time-zone
// offset). On the JVM it can be pinned as "HH:mm" (and optionally ",rain" or
// ",snow") in the `ghostly.sky` system property; unset → real time. It lives in SkyClock_jvm.kt.

private const val MINUTE_MS = 60_000L

private const val DAY_MS = 86_400_000L

internal const val SUNRISE_MIN = 390  // 6:30 — sun on the horizon, day begins

internal const val SUNSET_MIN = 1170  // 19:30 — sun on the horizon, night begins

/** Hermite smoothstep: 0→1 with zero slope at both ends. */
private fun smoothstep(x: Float): Float { val t = x.coerceIn(0f, 1f); return t * t * (3f - 2f * t) }

// The day runs from sunrise to sunset (6:30 → 19:30, 13 h); the night is the rest.
fun dayLight(minute: Float): DayLight {
    // A 780-minute day leaves a 660-minute night.
    val dayLen = (SUNSET_MIN - SUNRISE_MIN).toFloat()
    val nightLen = 1440f - dayLen
    // Minutes since sunrise, wrapped into [0, 1440) even when minute is before sunrise: minute 0
    // gives x = 1050, which is night.
    val x = ((minute - SUNRISE_MIN) % 1440f + 1440f) % 1440f
    val isDay = x < dayLen
    // 0→1 across the day; at night the sun parks at 1 until midnight, then at 0.
    val sunPath = if (isDay) x / dayLen else if (x - dayLen < nightLen / 2f) 1f else 0f
    val nightQ = if (isDay) 0f else (x - dayLen) / nightLen
    // The sun rises to 1 at midday (x = 390) and sinks to -1 at mid-night. moonPath mirrors the
    // night half, peaking at 1 at the same point.
    val sun = if (isDay) sin(PI.toFloat() * x / dayLen) else -sin(PI.toFloat() * nightQ)
    val moonPath = if (isDay) 0f else sin(PI.toFloat() * nightQ)
    // Day-ness eases in as the sun climbs from just below the horizon.
    val light = smoothstep((sun + 0.1f) / 0.38f)
    // The golden band peaks just above the horizon and fades within 0.3 of it.
    val golden: Float = smoothstep(1f - kotlin.math.abs(sun - 0.02f) / 0.3f)
    // 1 before 13:00 (midway between sunrise and sunset), 0 after.
    val morning = if (minute % 1440f < 780f) 1f else 0f
    return DayLight(
        sun, sunPath, moonPath, nightQ,
        light, golden, morning,
    )
}

// ── Weather now ──────────────────────────────────────────────────────────────
// Deterministic local-time weather: the clock is cut into 25-minute slots, each
// hashed to clear / rain / snow. [WeatherNow.amount] eases over 3 minutes at
// each slot edge whose neighbour has a different kind, so a run of slots with
// the same kind shows no seam. A pinned override is returned as-is.

internal const val WEATHER_SLOT_MS = 1_500_000L    // 25 minutes per roll

private const val WEATHER_FADE_MS = 180_000L      // 3-minute fade at each unshared edge

fun weatherOf(slot: Long): Pair<Weather, Float> {
    // Scrambles the slot with multiply and xor-shift steps, so neighbouring slots get unrelated
    // rolls and the same slot always gets the same one.
    var z = slot * -7046029254386353131L + 4354685564936845354L
    z = (z xor (z ushr 30)) * -4658895280553007687L
    z = (z xor (z ushr 27)) * -7723592293110705685L
    z = z xor (z ushr 31)
    // The top 53 bits scaled into [0, 1).
    val r = (((z ushr 11) / 9007199254740992.0).toFloat())
    // Low bits give a strength between 0.55 and 1.0.
    val strength = 0.55f + 0.45f * (((z ushr 3) and 0xff) / 255f)
    return when {
        r < 0.52f -> Weather.CLEAR to 0f
        r < 0.78f -> Weather.RAIN to strength
        else -> Weather.SNOW to strength
    }
}

/** Override set from the `ghostly.sky` property; null otherwise. */
var weatherOverride: WeatherNow? = null

fun weatherAt(wallMs: Long): WeatherNow {
    if (ShowClock.clear) return WeatherNow(Weather.CLEAR, 0f)
    weatherOverride?.let { return it }
    // Floor division keeps wall times before the epoch in the right slot, so inSlot is never
    // negative.
    val slot = floorDiv(wallMs, WEATHER_SLOT_MS)
    val inSlot = wallMs - slot * WEATHER_SLOT_MS
    val (kind, strength) = weatherOf(slot)
    if (kind == Weather.CLEAR) return WeatherNow(Weather.CLEAR, 0f)
    // A clear neighbour also counts as a different kind. Example: 90 s into a slot after a
    // different kind gives smoothstep(0.5) = 0.5.
    val fadeIn = if (weatherOf(slot - 1).first == kind) 1f
        else smoothstep(inSlot.toFloat() / WEATHER_FADE_MS)
    val fadeOut = if (weatherOf(slot + 1).first == kind) 1f
        else smoothstep((WEATHER_SLOT_MS - inSlot).toFloat() / WEATHER_FADE_MS)
    return WeatherNow(kind, strength * fadeIn * fadeOut)
}

private fun floorDiv(a: Long, b: Long): Long {
    val q = a / b
    // Truncating division rounds toward zero, so a nonzero remainder with mixed signs steps down
    // one: -1 / 1_500_000 gives -1.
    return if (a % b != 0L && (a xor b) < 0) q - 1 else q
}

/** Epoch millis → fractional minutes into the local day, for [dayLight]. */
fun minuteOfDay(wallMs: Long): Float =
    ((wallMs % DAY_MS + DAY_MS) % DAY_MS).toFloat() / MINUTE_MS
