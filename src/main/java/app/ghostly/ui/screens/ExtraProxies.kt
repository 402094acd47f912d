package app.ghostly.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.ghostly.i18n.tr

/**
 * Localized "Search" text.
 */
internal val searchLabel: @Composable () -> Unit = { Text(tr("Поиск")) }
