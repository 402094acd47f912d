/*
 * Tinted text blocks: Note, an info card, and Chip, a small pill. Both take their colour from a Tone.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ghostly.ui.theme.Ghost

/** The colour of a [Tone] in the current palette. */
@Composable
@ReadOnlyComposable
internal fun Tone.color(): Color = when (this) {
    // NEUTRAL maps to ink2, the muted text colour, rather than to an accent-like tint, so neutral
    // notes and chips stay grey.
    Tone.NEUTRAL -> Ghost.colors.ink2
    Tone.ACCENT -> Ghost.colors.accent
    Tone.OK -> Ghost.colors.ok
    Tone.WARN -> Ghost.colors.warn
    Tone.BAD -> Ghost.colors.bad
}

/** An info card tinted by [tone], with an optional leading [icon]. */
@Composable
fun Note(
    text: String,
    tone: Tone = Tone.NEUTRAL,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    // One tone colour drives the whole card: the same tint at 8% alpha fills the background and at
    // 22% draws the border, so a change in Tone.color restyles both.
    val tint = tone.color()
    val shape = RoundedCornerShape(Radius.tile)
    Row(
        modifier
            .fillMaxWidth()
            .background(tint.copy(alpha = 0.08f), shape)
            .border(1.dp, tint.copy(alpha = 0.22f), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon carries no content description, so screen readers read only the text. It is
        // 18dp wide with a 10dp gap; without it the text starts at the 14dp padding.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
        }
        // The text takes the tone's colour, and neutral notes use ink2.
        Text(
            text,
            color = if (tone == Tone.NEUTRAL) Ghost.colors.ink2 else tint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** A small pill with [text] in the colour of [tone]. */
@Composable
fun Chip(text: String, tone: Tone = Tone.NEUTRAL, modifier: Modifier = Modifier) {
    // The chip has no border: the tint at 16% alpha makes the pill and the full tint colours the
    // text. maxLines = 1 keeps it a single line.
    val tint = tone.color()
    Text(
        text,
        modifier
            .background(tint.copy(alpha = 0.16f), RoundedCornerShape(Radius.chip))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = tint,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
