package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An account order. */
@Serializable
data class Order(
    val id: String = "",
    val kind: String = "plan",
    val amount: Int = 0,
    val status: String = "",
    val url: String? = null,
    val title: String? = null,
    val created: Long = 0,
    val promo: String? = null,
    @SerialName("balance_used") val balanceUsed: Int = 0,
) {
    /** True while the status is "new" or "awaiting". */
    val open get() = status == "new" || status == "awaiting"
}
