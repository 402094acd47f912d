package app.ghostly.core.account

/** A request to open the cabinet at [section], for the subscription [subId] if given. */
data class CabinetIntent(val section: String, val subId: String? = null)
