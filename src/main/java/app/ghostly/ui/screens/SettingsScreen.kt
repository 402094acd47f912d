// TEMP placeholder (drop at merge): the real screen comes from another helper.
package app.ghostly.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr

@Composable
fun SettingsScreen(controller: GhostlyController, modifier: Modifier = Modifier) {
    Text(tr("Настройки"), modifier)
}
