/*
 * Kept out of the build: MoreDevicesSheet's old button body from another design (buyMoreDevices,
 * devicesError, Outcome.Failure, home.load); the sheet now calls BuyMoreDevices.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Stepper
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.rub
import kotlinx.coroutines.launch

            scope.launch {
                // The count is captured at click time, so the failure message reports the quantity
                // that was actually requested.
                val dealN = n
                if (controller.cabinet.buyMoreDevices(sub, dealN)) {
                    controller.home.load(); onClose()
                } else {
                    // Failed buy: keep the stepper open and show why.
                    outcome = controller.cabinet.devicesError?.let { Outcome.Failure(it, dealN) }
                        ?: Outcome.Failure("Не удалось добавить устройства", dealN)
                }
            }
