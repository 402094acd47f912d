// TEMP placeholder (drop at merge): the real screen comes from another helper.
package app.ghostly.ui.screens.cabinet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr

@Composable
fun CabinetScreen(controller: GhostlyController, wide: Boolean, modifier: Modifier = Modifier) {
    Text(tr("Аккаунт"), modifier)
}
