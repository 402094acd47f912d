package app.ghostly.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The ghost palette. Not a Material scheme.
 *
 * Read it as `Ghost.colors.accent`.
 */
@Immutable
data class GhostColors(
    // the two ends of depth. Almost everything else sits between them.
    val bg: Color = Color(0xFF05040A),         // deepest background (window base)
    val bgRaised: Color = Color(0xFF0E0A16),   // the one raised surface step
    val ink: Color = Color(0xFFF6F3FF),        // off-white primary type
    val ink2: Color = Color(0xFFB6ABDB),       // secondary / quiet chrome
    val ink3: Color = Color(0xFFA59DC5),       // tertiary
    val ink4: Color = Color(0xFF8C84AA),       // meta: timestamps, hints
    // the accent in a light and a deeper tone, the ink drawn on it, and the status colors.
    val accent: Color = Color(0xFFA88DFF),     // the accent
    val accent2: Color = Color(0xFF7C5CF0),    // the deeper accent
    val accentInk: Color = Color(0xFF150A2C),  // text & glyphs drawn ON an accent fill
    val ok: Color = Color(0xFF8FE3C0),         // mint  - online, success
    val warn: Color = Color(0xFFFFD08A),       // warm amber
    val bad: Color = Color(0xFFFF9AA9),        // errors
    // glass & depth: hairlines and frosted veils, white at low alpha.
    val line: Color = Color(0x14FFFFFF),          // hairline
    val glass: Color = Color(0x0DFFFFFF),         // glass fill
    val glassStrong: Color = Color(0x17FFFFFF),   // denser frosted veil
    // the three tonal surfaces, from the lowest (surface1) to the highest (surface3).
    val surface1: Color = Color(0xFF110F1A),
    val surface2: Color = Color(0xFF1A1724),
    val surface3: Color = Color(0xFF231F2F),
    val hairline: Color = Color(0x12FFFFFF),      // the content-column hairline
    val plate: Color = Color(0xD60C0B13),         // the docked transport, translucent
    val plateEdge: Color = Color(0x26C8B4FF),     // the plate's top edge
    val lit: Float = 1f,
)
