/*
 * Holds an account cabinet snapshot decoded with kotlinx.serialization; every field has a default,
 * so absent keys yield an unauthenticated, empty state, and two snake_case keys are mapped by
 * SerialName.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Account cabinet state. */
@Serializable
data class CabinetState(
    val ok: Boolean = false,
    val auth: Boolean = false,
    val trial: Boolean = false,
    val prices: Prices = Prices(),
    val topup: Range = Range(),
    val account: Account? = null,
    val bot: String? = null,
    val balance: Double = 0.0,
    /** Personal discount on plans, in percent. */
    val discount: Int = 0,
    val history: List<HistoryItem> = emptyList(),
    val subs: List<CabinetSub> = emptyList(),
    val orders: List<Order> = emptyList(),
    val ref: Referral? = null,
    @SerialName("gb_left") val gbLeft: Int = 0,
    val sessions: List<Session> = emptyList(),
    val plans: List<Plan> = emptyList(),
    val popular: String? = null,
    val scope: String? = null,
    val bridge: Boolean = false,
    @SerialName("bot_state") val botState: BotState? = null,
) {
    /**
     * Any scope other than exactly "app", including null, counts as full access.
     */
    val fullAccess: Boolean get() = scope != "app"
    /**
     * A null, empty or whitespace-only bot falls back to the fixed name.
     */
    val botName: String get() = bot?.takeIf { it.isNotBlank() } ?: "ExampleHelperBot"
    /**
     * Gives the first plan whose id equals the argument, or null when none matches.
     */
    fun plan(id: String?): Plan? = plans.firstOrNull { it.id == id }
}
