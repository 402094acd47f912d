/*
 * Describes one ray on a curtain and caches that curtain's envelope at x.
 */
package app.ghostly.ui.components

internal class Ray(
    val curtain: Curtain,
    val x: Float,
    val width: Float,
    val tall: Float,
    val ph: Float,
) {
    // Resolved once per ray.
    val envelope = curtain.envelope(x)
}
