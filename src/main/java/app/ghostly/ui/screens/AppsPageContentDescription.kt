/*
 * Semantics block that sets the accessibility content description to a fixed label, for use as a
 * Compose semantics lambda.
 */
package app.ghostly.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class AppsPageContentDescription(
    private val label: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = label
    }
}
