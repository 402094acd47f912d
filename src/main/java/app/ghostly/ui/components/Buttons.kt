/*
 * The app's buttons: AccentButton (the primary, accent-filled), SoftButton (the secondary, on a
 * tonal surface) and IconBubble (a round icon button). All scale on hover and press and play the
 * hover cue.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ghostly.ui.theme.Ghost

/** The primary button: accent fill, [text] in the ink drawn on the accent; dimmed when disabled. */
@Composable
fun AccentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    val c = Ghost.colors
    val interaction = remember { MutableInteractionSource() }
    Button(
        onClick = onClick,
        modifier = modifier.pressScale(interaction, pressed = 0.97f, hover = 1.02f).hoverSound(),
        enabled = enabled,
        shape = RoundedCornerShape(Radius.tile),
        colors = ButtonDefaults.buttonColors(
            containerColor = c.accent,
            contentColor = c.accentInk,
            disabledContainerColor = c.accent.copy(alpha = 0.35f),
            disabledContentColor = c.accentInk.copy(alpha = 0.6f),
        ),
        interactionSource = interaction,
    ) { ButtonLabel(text, icon, LocalContentColor.current) }
}

/** The secondary button on the tonal surface; [color] tints the text and, unless [iconColor] is given, the icon. */
@Composable
fun SoftButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = Ghost.colors.ink,
    iconColor: Color = color,
) {
    val interaction = remember { MutableInteractionSource() }
    Button(
        onClick = onClick,
        modifier = modifier.pressScale(interaction, pressed = 0.97f, hover = 1.02f).hoverSound(),
        shape = RoundedCornerShape(Radius.tile),
        colors = ButtonDefaults.buttonColors(containerColor = Ghost.colors.surface2, contentColor = color),
        interactionSource = interaction,
    ) { ButtonLabel(text, icon, iconColor) }
}

@Composable
private fun RowScope.ButtonLabel(text: String, icon: ImageVector?, iconColor: Color) {
    if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp), tint = iconColor)
        Spacer(Modifier.width(8.dp))
    }
    Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** A round glass button holding [icon]; [size] is the bubble's diameter. */
@Composable
fun IconBubble(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    val c = Ghost.colors
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .size(size)
            .pressScale(interaction)
            .clip(CircleShape)
            .background(c.glassStrong)
            .hoverSound()
            .clickable(interaction, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.5f), tint = c.ink2)
    }
}
