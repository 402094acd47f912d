/*
 * Gives the palette from LocalGhostColors as a read-only composable property.
 */
package app.ghostly.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Shorthand for the current palette: `Ghost.colors.accent`. */
object Ghost {
    val colors: GhostColors
        @Composable @ReadOnlyComposable get() = LocalGhostColors.current
}
