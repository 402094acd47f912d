/*
 * Serializable record of three strings; each has a default, so decoding tolerates absent keys.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class PairInfo(
    val kind: String = "",
    val device: String = "",
    val plan: String = "",
)
