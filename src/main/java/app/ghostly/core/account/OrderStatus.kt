/*
 * Serializable record with a default on every field, so decoding tolerates absent keys.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatus(
    val status: String = "",
    val title: String? = null,
    val amount: Int = 0,
    val url: String? = null,
)
