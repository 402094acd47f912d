/*
 * Holds a required ok flag plus an optional message, code and raw JSON object.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonObject

data class Outcome(
    val ok: Boolean,
    val message: String? = null,
    val code: String? = null,
    val data: JsonObject? = null,
)
