/*
 * A thin progress bar whose filled part glows in its colour.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ghostly.ui.theme.Ghost

/** [progress] from 0 to 1 filled in [color] over the hairline track. */
@Composable
fun GlowBar(progress: Float, color: Color, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(6.dp).background(Ghost.colors.line, CircleShape)) {
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .glowShadow(CircleShape, color, 0.6f)
                .background(color, CircleShape),
        )
    }
}
