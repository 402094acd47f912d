/*
 * Serializable price with base, percent and amount, each zero when absent.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class BotPrice(
    val base: Int = 0,
    val percent: Int = 0,
    val amount: Int = 0,
)
