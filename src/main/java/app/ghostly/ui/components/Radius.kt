package app.ghostly.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One radius vocabulary. Every corner in the app should trace back here.
 */
object Radius {
    /** Cards. */
    val card: Dp = 24.dp

    /** Tiles, buttons and anything else that floats on a card. */
    val tile: Dp = 16.dp

    /** Fields, segmented controls and other inline inputs. */
    val control: Dp = 16.dp

    /** Pills. */
    val chip: Dp = 10.dp
}
