/*
 * Serializable integer bounds; missing fields decode as 10 and 100000 respectively.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class Range(
    val min: Int = 10,
    val max: Int = 100000
)
