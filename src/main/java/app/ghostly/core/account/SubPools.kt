package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Пулы подписки и конец расчётного цикла. */
@Serializable
data class SubPools(
    @SerialName("cycle_end") val cycleEnd: Long = 0,
    val unlimited: Boolean = false,
    val reg: Pool? = null,
    val wl: Pool? = null,
) {
    /** Заданные (не null) пулы с подписью. */
    fun all(): List<Pair<String, Pool>> = listOfNotNull(
        reg?.let { "reg" to it },
        wl?.let { "wl" to it },
    )
}
