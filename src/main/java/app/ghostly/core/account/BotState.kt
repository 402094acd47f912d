/*
 * Serializable state mapping string keys to prices, with a remaining discount and an optional
 * pending order.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is absent.
 */
@Serializable
data class BotState(
  val prices: Map<String, BotPrice> = emptyMap(),
  @SerialName("discount_left") val discountLeft: Long = 0,
  val pending: Order? = null,
)
