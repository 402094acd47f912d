/*
 * Picks one of five cabinet sheets from the given CabSheet value and hosts it either in a centred
 * dialog card or in a modal bottom sheet, depending on the wide flag. Every sheet shares the same
 * controller and onClose callback, so a dismissal from the scrim, back press or a close button all
 * go through onClose. Only the policy sheet also gets onOpen, which lets it ask the caller to
 * switch to another sheet. SheetHead gives the sheets a shared title row with its own close
 * button.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.theme.Ghost

// Shows the cabinet sheet as a dialog on wide layouts and as a modal bottom sheet otherwise.
@Composable
fun CabinetSheetHost(
    controller: GhostlyController,
    sheet: CabSheet,
    wide: Boolean,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    val c = Ghost.colors
    // The sheet body is built once as a ColumnScope lambda so both containers below render the
    // same content inside their own Column.
    val content: @Composable ColumnScope.() -> Unit = {
        when (sheet) {
            CabSheet.Review -> ReviewSheet(controller, onClose)
            CabSheet.Coach -> CoachSheet(controller, onClose)
            CabSheet.Usage -> UsageSheet(controller, onClose)
            CabSheet.Topics -> TopicsSheet(controller, onClose)
            // Policy is the only branch handed onOpen, so it alone can hand a different CabSheet
            // back to the caller.
            CabSheet.Policy -> PolicySheet(controller, onOpen, onClose)
        }
    }
    if (wide) {
        Dialog(onDismissRequest = onClose) {
            // Because widthIn comes before padding, the 720dp width cap includes the 28dp padding
            // on each side, leaving at most 664dp for the card itself.
            Card(
                colors = CardDefaults.cardColors(containerColor = c.surface1),
                shape = RoundedCornerShape(30.dp),
                border = BorderStroke(1.dp, c.line),
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .padding(28.dp)
                    .heightIn(max = 760.dp),
            ) {
                Column(modifier = Modifier.padding(22.dp)) { content() }
            }
        }
    } else {
        // With skipPartiallyExpanded set to true, the sheet opens straight to its full height and
        // has no half-open resting state.
        ModalBottomSheet(
            onDismissRequest = onClose,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = c.surface1,
            scrimColor = Color.Black.copy(alpha = 0.6f),
        ) {
            // heightIn comes before verticalScroll, so the scroll area is bounded at 820dp and
            // longer content scrolls within it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 820.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 6.dp),
            ) { content() }
        }
    }
}

// Sheet header with title, optional subtitle and a close button.
@Composable
private fun SheetHead(title: String, subtitle: String?, onClose: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            // When the subtitle is null, its 4dp spacer is left out as well, so a title-only
            // header has no extra gap.
            if (subtitle != null) {
                Spacer(Modifier.height(4.dp))
                Text(subtitle, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.width(10.dp))
        // The close bubble calls the same onClose that the host passes in for dismissal.
        IconBubble(Icons.Rounded.Close, onClose, size = 38.dp)
    }
}
