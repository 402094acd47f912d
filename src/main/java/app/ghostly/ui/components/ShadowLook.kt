/*
 * Holds shadow strength and spread as observable Compose state, so composables that read them
 * recompose whenever either value is reassigned.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import app.ghostly.core.design.DesignTokens

/**
 * App-global shadow strength and spread, held as snapshot state. Defaults
 * come from the default [DesignTokens].
 */
object ShadowLook {
    var strength by mutableFloatStateOf(DesignTokens().shadow)
    var spread by mutableFloatStateOf(DesignTokens().shadowSoft)
}
