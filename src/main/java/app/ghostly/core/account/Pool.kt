/*
 * Serializable account pool record where every field has a default, so keys missing from the input
 * decode as empty, zero or false.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Pool(
    val title: String = "",
    val used: Long = 0,
    @SerialName("limit_gb") val limitGb: Int = 0,
    @SerialName("topup_left") val topupLeft: Int = 0,
    val price: Int = 0,
    val blocked: Boolean = false,
)
