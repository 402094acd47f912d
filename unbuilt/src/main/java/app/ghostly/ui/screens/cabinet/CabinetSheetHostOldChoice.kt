/*
 * Kept out of the build: CabinetSheetHost's sheet choice from another design: the Review, Coach,
 * Usage, Topics and Policy sheets, which exist nowhere (no such CabSheet values). The host itself
 * is in src/.../CabinetSheets.kt.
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

// CabinetSheetHost's sheet choice in this design:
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
