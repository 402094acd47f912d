/*
 * Serializable two-way routing choice; kotlinx encodes each constant by its name.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

@Serializable enum class RoutingMode { SMART, GLOBAL }
