/*
 * Serializable value holding a referral's code, link and counters.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to these values.
 */
@Serializable
data class Referral(
    val code: String? = null,
    val link: String? = null,
    val count: Int = 0,
    val earned: Int = 0,
    val percent: Int = 30,
    val max: Int = 300
)
