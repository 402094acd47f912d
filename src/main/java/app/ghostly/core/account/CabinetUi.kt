/*
 * Closed set of cabinet screen states, so an exhaustive when must handle each one.
 */
package app.ghostly.core.account

// What the cabinet shows.
sealed interface CabinetUi {
    data object Idle : CabinetUi
    data object Loading : CabinetUi
    /**
     * SignedOut may still hold an anon state, while why and bot default to null and false.
     */
    data class SignedOut(val anon: CabinetState?, val why: String? = null, val bot: Boolean = false) : CabinetUi
    data class Ready(val state: CabinetState) : CabinetUi
    data class Failed(val message: String) : CabinetUi
}
