/*
 * Renders a string as a row of single-character Text slots, each wrapped in its own
 * AnimatedContent keyed by position, so only the positions whose Char changes animate. The roll
 * direction comes from comparing Char codes: going from '3' to '7' counts as forward, so '7'
 * enters from below while '3' leaves upward. The Row's draw modifier limits how far those slides
 * can paint.
 */
package app.ghostly.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.ghostly.ui.theme.Motion

// ── Rolling text ────────────────────────────────────────────────────────
//
// Shows text where each character animates on its own when it changes,
// sliding vertically like a wheel. Characters that stay the same do not
// animate.

@Composable
fun RollingText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified
) {
    // Characters are matched by index, not by content. Changing "9" to "10" rolls position 0 from
    // '9' down to '1', while position 1 simply appears without a transition. A shorter string
    // drops its trailing slots outright.
    Row(
        modifier = modifier.drawWithContent {
            // Clip to the row's bounds plus a small pad so sliding characters
            // don't draw far outside the row.
            val pad = 4.dp.toPx()
            // At a density of 2 the 4 dp pad is 8 px, so a 100 by 40 px row keeps drawing from -8
            // to 108 horizontally and from -8 to 48 vertically.
            clipRect(-pad, -pad, size.width + pad, size.height + pad) { this@drawWithContent.drawContent() }
        }
    ) {
        // AnimatedContent per character: a higher character slides in from
        // below, a lower one from above.
        text.forEachIndexed { index, ch ->
            AnimatedContent(
                targetState = ch,
                transitionSpec = {
                    val forward = targetState > initialState
                    // New character slides in while the old one slides out
                    // in the opposite direction; size changes are not clipped.
                    (slideInVertically(Motion.quick(260)) { if (forward) it else -it } togetherWith
                        slideOutVertically(Motion.quick(260)) { if (forward) -it else it }).using(
                        SizeTransform(clip = false)
                    )
                },
                label = "roll$index"
            ) { c ->
                Text(
                    text = c.toString(),
                    modifier = Modifier.pageFade(this@AnimatedContent, 200, 160),
                    color = color,
                    style = style
                )
            }
        }
    }
}
