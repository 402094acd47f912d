/*
 * Chooses the body of a cabinet bottom sheet from a CabSheet value and gives it a card-styled,
 * scrollable frame. CabinetSheetContent runs inside a ColumnScope, which CabinetSheetSurface
 * supplies through its body lambda. Each body shares one GhostlyController and closes itself
 * through onClose.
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

// ---------- sheet content dispatch -------------------------------------------

@Composable
private fun ColumnScope.CabinetSheetContent(
    sheet: CabSheet,
    controller: GhostlyController,
    onOpen: (CabSheet) -> Unit,
    onClose: () -> Unit,
) {
    // Branches using is read subId from the matched variant. The others compare against single
    // values. Only Renew, Gb and MoreDevices receive onOpen, so only they can switch to a
    // different sheet.
    when (sheet) {
        is CabSheet.Renew -> RenewSheet(controller, sheet.subId, onOpen, onClose)
        is CabSheet.Transfer -> TransferSheet(controller, sheet.subId, onClose)
        is CabSheet.Gb -> GbSheet(controller, sheet.subId, onOpen, onClose)
        is CabSheet.MoreDevices -> MoreDevicesSheet(controller, sheet.subId, onOpen, onClose)
        is CabSheet.Devices -> DevicesSheet(controller, sheet.subId, onClose)
        // These sheets take no subscription id, only the controller and the close callback.
        CabSheet.Topup -> TopupSheet(controller, onClose)
        CabSheet.History -> HistorySheet(controller, onClose)
        CabSheet.Sessions -> SessionsSheet(controller, onClose)
        CabSheet.Password -> PasswordSheet(controller, onClose)
        CabSheet.Register -> RegisterSheet(controller, onClose)
        CabSheet.ClaimTransfer -> ClaimSheet(controller, onClose)
    }
}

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
