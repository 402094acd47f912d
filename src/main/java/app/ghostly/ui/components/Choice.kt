/*
 * Pickers: Segmented (one control split into options), ChoiceRow (a row of preset chips),
 * Stepper (minus, value, plus within bounds) and GhostSwitch (a display-only switch).
 */
package app.ghostly.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ghostly.i18n.tr
import app.ghostly.ui.theme.Ghost

/** One rounded control split into [options]; the [selected] one is filled with the accent. */
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer row paints surface2 behind a 4dp inset, and each option is clipped to a radius 4dp
    // smaller than the outer one, so the filled option's corners nest inside the outer curve at
    // that inset.
    val c = Ghost.colors
    val shape = RoundedCornerShape(Radius.control)
    Row(modifier.fillMaxWidth().clip(shape).background(c.surface2).padding(4.dp)) {
        // Each option takes weight(1f), so the width is split equally whatever the label length,
        // and maxLines = 1 keeps a long label from growing the row. Selection uses ==, so T needs
        // meaningful equality: if no option equals selected, nothing is filled.
        options.forEach { (value, label) ->
            val on = value == selected
            // Role.Tab tells accessibility services this is a tab. A click calls onSelect even for
            // the option already selected, and nothing is stored here, so the caller must pass the
            // new value back as selected.
            Text(
                label,
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Radius.control - 4.dp))
                    .background(if (on) c.accent else c.surface2)
                    .hoverSound()
                    .selectable(on, role = Role.Tab) { onSelect(value) }
                    .padding(vertical = 9.dp),
                color = if (on) c.accentInk else c.ink2,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/** A row of preset chips; the [selected] one is outlined in the accent. */
@Composable
fun <T> ChoiceRow(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // Unlike Segmented there is no outer container: chips sit 8dp apart, each with an equal share
    // of the width. The selected chip shows a 16% accent tint with an accent border rather than a
    // solid fill.
    val c = Ghost.colors
    val shape = RoundedCornerShape(Radius.chip)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            val on = value == selected
            // Role.RadioButton marks the chips as one-of-many. As with Segmented, onSelect fires
            // on every click, including the current chip, and the caller owns the state.
            Text(
                label,
                Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(if (on) c.accent.copy(alpha = 0.16f) else c.glass)
                    .border(1.dp, if (on) c.accent else c.line, shape)
                    .hoverSound()
                    .selectable(on, role = Role.RadioButton) { onSelect(value) }
                    .padding(vertical = 8.dp),
                color = if (on) c.accent else c.ink2,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/** Minus, the value (as [labelFor] words it) and plus; the buttons stop at [min] and [max]. */
@Composable
fun Stepper(
    value: Int,
    min: Int,
    max: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    labelFor: ((Int) -> String)? = null,
) {
    // Both buttons share one colour set built from the palette, so minus and plus always look
    // alike.
    val c = Ghost.colors
    val colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = c.surface2, contentColor = c.ink)
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Minus is disabled once value reaches min, but nothing is clamped: if value is already
        // outside the bounds, e.g. 12 with max 10, minus stays enabled and emits 11 while plus is
        // off. Only value ± 1 is reported; the shown number is whatever the caller passes back.
        FilledTonalIconButton({ onChange(value - 1) }, Modifier.hoverSound(), enabled = value > min, colors = colors) {
            Icon(Icons.Rounded.Remove, tr("Меньше"))
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // With labelFor the number is worded by the caller; without it the plain integer
            // shows, e.g. 5 becomes "5".
            Text(
                labelFor?.invoke(value) ?: value.toString(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        FilledTonalIconButton({ onChange(value + 1) }, Modifier.hoverSound(), enabled = value < max, colors = colors) {
            Icon(Icons.Rounded.Add, tr("Больше"))
        }
    }
}

/** A switch that only shows [checked]; the row around it takes the click. */
@Composable
fun GhostSwitch(checked: Boolean) {
    // onCheckedChange = null leaves the Switch without a handler of its own, so a tap goes to the
    // clickable row around it; checked must come from that row's state.
    val c = Ghost.colors
    Switch(
        checked = checked,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.accentInk,
            checkedTrackColor = c.accent,
            uncheckedThumbColor = c.ink3,
            uncheckedTrackColor = c.surface2,
            uncheckedBorderColor = c.line,
        ),
    )
}
