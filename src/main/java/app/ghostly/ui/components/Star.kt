/*
 * Immutable x, y, r, tw, speed and glint values for one star.
 */
package app.ghostly.ui.components

internal class Star(val x: Float, val y: Float, val r: Float, val tw: Float, val speed: Int, val glint: Boolean)
