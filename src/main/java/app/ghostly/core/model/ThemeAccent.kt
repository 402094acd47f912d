/*
 * Enumerates serializable accent choices, each carrying one packed ARGB value; serialization
 * stores the constant name, not the colour.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/**
 * Fixed accent palettes — discrete picks, not an open colour wheel. Values are
 * raw ARGB Longs so the model module stays free of Compose.
 */
@Serializable
enum class ThemeAccent(val argb: Long) {
    /**
     * The top byte FF is full alpha; the remaining bytes are red, green and blue.
     */
    GHOST(0xFFA88DFF),
    LILAC(0xFFD3A6FF),
    INDIGO(0xFF9A9CFF),
    OCEAN(0xFF7FA8FF),
    SKY(0xFF8CC8FF),
    ICE(0xFFBFE8FF),
    TEAL(0xFF6EE0D6),
    MINT(0xFF8FE3C0),
    LIME(0xFFC6EE7A),
    GOLD(0xFFFFD27A),
    SUNSET(0xFFFFB38A),
    CORAL(0xFFFF9A8A),
    ROSE(0xFFFF8FA3),
    SAKURA(0xFFFF9AC8),
}
