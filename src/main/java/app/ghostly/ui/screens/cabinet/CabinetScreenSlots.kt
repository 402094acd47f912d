/*
 * Holds ready-made composable lambdas for the cabinet screen's button labels, button icons and row
 * arrows as vals of one object. Because an object's vals are created once, every composition that
 * passes one of them gets back the same lambda instance instead of a new one.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.ghostly.i18n.tr
import app.ghostly.ui.components.Icon
import app.ghostly.ui.theme.Ghost

// Stateless composable lambdas used by the cabinet screen's buttons and setting rows.
internal object CabinetScreenSlots {
    /**
     * The tr lookup runs each time the lambda is composed, not once when the object is created, so
     * the label follows the current language.
     */
    val copyLinkText: @Composable () -> Unit = { Text(tr("Скопировать ссылку")) }
    val copyIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ContentCopy, null) }
    val spareLinkText: @Composable () -> Unit = { Text(tr("Запасная ссылка")) }
    val copyIconAlt: @Composable () -> Unit = { Icon(Icons.Rounded.ContentCopy, null) }
    val transferText: @Composable () -> Unit = { Text(tr("Передать другому")) }
    val swapIcon: @Composable () -> Unit = { Icon(Icons.Rounded.SwapHoriz, null) }
    val subscriptionPageText: @Composable () -> Unit = { Text(tr("Страница подписки")) }
    val languageIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Language, null) }
    /**
     * The RowScope receiver lets these go straight into a row's content slot, and the ink3 tint is
     * read from Ghost.colors at composition time, so theme changes apply. The six arrows are
     * separate instances with identical content.
     */
    val newSubscriptionArrow: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }
    val claimTransferArrow: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }
    val topupArrow: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }
    val historyArrow: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }
    val sessionsArrow: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }
    val passwordArrow: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Ghost.colors.ink3) }
}
