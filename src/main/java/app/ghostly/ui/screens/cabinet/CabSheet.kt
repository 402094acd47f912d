/*
 * A closed set of cabinet sheets, so a when over it can be exhaustive without an else branch.
 */
package app.ghostly.ui.screens.cabinet

// Открытый sheet кабинета; варианты, привязанные к подписке, несут её id.
sealed interface CabSheet {
    /**
     * Renew is the only variant whose id may be null.
     */
    data class Renew(val subId: String?) : CabSheet
    data class Gb(val subId: String) : CabSheet
    data class MoreDevices(val subId: String) : CabSheet
    data class Devices(val subId: String) : CabSheet
    /**
     * Data objects give singleton equality and a readable toString.
     */
    data object Topup  : CabSheet
    data object History: CabSheet
    data object Sessions: CabSheet
    data object Password: CabSheet
    data object Register : CabSheet
    data object ClaimTransfer : CabSheet
    data class Transfer(val subId: String) : CabSheet
}
