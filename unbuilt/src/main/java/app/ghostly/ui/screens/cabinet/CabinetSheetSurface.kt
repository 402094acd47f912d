/*
 * Kept out of the build: CabinetSheetSurface, a 520dp card frame nothing calls: CabinetSheetHost
 * draws its own dialog card and bottom sheet column.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.Radius
import app.ghostly.ui.theme.GhostColors

/**
 * Frames any sheet body as a rounded card that is at most 520dp wide and 760dp tall.
 */
@Composable
private fun CabinetSheetSurface(c: GhostColors, body: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the fill follows the rounded corners. The scroll
    // comes before the padding, so the padding scrolls along with the content once the height cap
    // is reached.
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .heightIn(max = 760.dp)
            .clip(RoundedCornerShape(Radius.card))
            .background(c.surface1)
            .border(1.dp, c.hairline, RoundedCornerShape(Radius.card))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 20.dp),
        content = body,
    )
}
