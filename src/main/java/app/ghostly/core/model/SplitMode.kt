/*
 * Serializable three-state split setting; renaming a constant changes its encoded name.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class SplitMode {
    OFF,
    ONLY_SELECTED,
    BYPASS_SELECTED,
}
