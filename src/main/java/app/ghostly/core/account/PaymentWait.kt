package app.ghostly.core.account

/**
 * Параметры открытой платёжной страницы.
 */
data class PaymentWait(
    val orderId: String,
    val bot: Boolean,
    val title: String,
    val amount: Int,
    val url: String?,
    val status: String = "awaiting",
    val startedAt: Long = Cabinet.now(),
)
