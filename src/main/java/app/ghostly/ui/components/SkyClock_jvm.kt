/*
 * Reads the ghostly.sky property (again only when its value changes) and turns an "HH:mm" value
 * into a fixed offset from real local time. The pinned clock therefore starts at that time and
 * keeps advancing.
 */
package app.ghostly.ui.components

import java.util.TimeZone

private var pinnedSpec: String? = null
private var pinnedOffset: Long? = null

/**
 * As a side effect, parsing a new value sets weatherOverride. weatherAt sees the override only
 * after localWallClockMs has run once.
 */
private val pinned: Long?
    get() {
        val spec = System.getProperty("ghostly.sky")?.takeIf { it.isNotBlank() }
        if (spec != pinnedSpec) {
            pinnedSpec = spec
            weatherOverride = null
            pinnedOffset = pin(spec)
        }
        return pinnedOffset
    }

private fun pin(spec: String?): Long? = run {
    // Parse defensively: anything we can't read falls back to real time.
    spec?.let { s ->
        val parts = s.split(',')
        val hm = parts[0].split(':').mapNotNull { it.trim().toIntOrNull() }
        // Without exactly two numbers it returns null; the clock runs on real time and no override
        // is set.
        if (hm.size != 2) return@let null
        // Any suffix other than rain or snow forces clear weather.
        weatherOverride = when (parts.getOrNull(1)?.trim()) {
            "rain" -> WeatherNow(Weather.RAIN, 1f)
            "snow" -> WeatherNow(Weather.SNOW, 1f)
            else -> WeatherNow(Weather.CLEAR, 0f)
        }
        val wall = realWall()
        val dayStart = wall - Math.floorMod(wall, 86_400_000L)
        // Offset that moves this moment to the given time today: "06:30" adds 390 minutes to the
        // day start, then subtracts now.
        dayStart + (hm[0] * 60L + hm[1]) * 60_000L - wall
    }
}

private fun realWall(): Long {
    val now = System.currentTimeMillis()
    // Uses the zone offset at this instant, so daylight saving is applied.
    return now + TimeZone.getDefault().getOffset(now)
}

fun localWallClockMs(): Long = realWall() + (pinned ?: 0L)
