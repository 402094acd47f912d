package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Freeze budget snapshot; multi-word fields use snake_case names on the wire. */
@Serializable
data class FreezeState(
    val frozen: Boolean = false,
    @SerialName("until_ms") val untilMs: Long = 0,
    @SerialName("budget_left_days") val budgetLeftDays: Int = 0,
    @SerialName("freeze_days") val freezeDays: Int = 7,
    @SerialName("budget_days") val budgetDays: Int = 30,
    @SerialName("can_freeze") val canFreeze: Boolean = false,
    val reason: String = "",
    @SerialName("next_days") val nextDays: Int = 0,
)
