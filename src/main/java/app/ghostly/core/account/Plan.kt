package app.ghostly.core.account

import kotlinx.serialization.Serializable

/** Тариф. */
@Serializable
data class Plan(
    val id: String = "",
    val title: String = "",
    val days: Int = 0,
    val amount: Int = 0,
)
