/*
 * Serializable price record with a title and four integer amounts; keys missing from the input
 * decode as empty or zero.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class PoolPrice(
    val title: String = "",
    val price: Int = 0,
    val base: Int = 0,
    val max: Int = 0,
)
