/*
 * Holds the fixed per-flake values for one falling, swaying, spinning flake.
 */
package app.ghostly.ui.components

internal class Flake(
    val x: Float,        // horizontal position
    val ph: Float,       // fall phase
    val fallMs: Long,
    val r: Float,        // radius
    val swayMs: Long,
    val sway: Float,     // horizontal sway amplitude
    val swayPh: Float,
    val spin: Float,
)
