/*
 * Wraps Material3 Icon so a vector glyph can carry a faint black drop shadow. The same painter is
 * drawn three times behind the icon, down-left, down-right and straight down, and then Icon draws
 * the tinted glyph on top.
 */
package app.ghostly.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * Material icon with optional drop shadow — re-draws the painter at low
 * alpha offsets behind the icon.
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    shadow: Boolean = true,
) {
    val painter = rememberVectorPainter(imageVector)
    // The shadow is skipped when disabled, when the tint is Unspecified, or when the tint is
    // nearly transparent (alpha ≤ 0.01). In those cases the caller's modifier passes through
    // unchanged.
    val glyph = if (!shadow || tint == Color.Unspecified || tint.alpha <= 0.01f) {
        modifier
    } else {
        modifier.drawWithCache {
            // Fit takes one uniform scale so the glyph fits the box. For example, a 24×24 vector
            // in a 48×32 box scales by 32/24 to 32×32, and the centring below gives left = 8, top
            // = 0.
            val scale = ContentScale.Fit.computeScaleFactor(painter.intrinsicSize, size)
            val renderedSize = Size(
                width = painter.intrinsicSize.width * scale.scaleX,
                height = painter.intrinsicSize.height * scale.scaleY,
            )
            val left = (size.width - renderedSize.width) / 2f
            val top = (size.height - renderedSize.height) / 2f
            // This is the shadow step in pixels. At density 2 it is 1.1 px.
            val offset = 0.55.dp.toPx()
            // Tints with luminance below 0.16 get alpha 0.035, and lighter tints get 0.12, both
            // scaled by the tint's alpha. For example, white at alpha 0.5 gives 0.06.
            val shadowAlpha = (if (tint.luminance() < 0.16f) 0.035f else 0.12f) * tint.alpha
            // The tint filter repaints every drawn pixel black while keeping the vector's own
            // coverage.
            val shadowFilter = ColorFilter.tint(Color.Black)
            // Drawing behind the content puts all three copies under the icon. The values above
            // are cached by drawWithCache and rebuilt when the size changes.
            onDrawBehind {
                translate(left = left - offset, top = top + offset) {
                    with(painter) { draw(renderedSize, shadowAlpha, shadowFilter) }
                }
                translate(left = left + offset, top = top + offset) {
                    with(painter) { draw(renderedSize, shadowAlpha, shadowFilter) }
                }
                // The third copy sits twice as far down, centred horizontally.
                translate(left = left, top = top + offset * 2f) {
                    with(painter) { draw(renderedSize, shadowAlpha, shadowFilter) }
                }
            }
        }
    }
    // This call resolves to Material3's painter overload, not back to this function.
    Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = glyph,
        tint = tint,
    )
}
