/*
 * The arrow at the end of a settings row that opens a sub-page.
 */
package app.ghostly.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.runtime.Composable
import app.ghostly.ui.components.Icon
import app.ghostly.ui.theme.Ghost

@Composable
fun Chevron() {
    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3)
}
