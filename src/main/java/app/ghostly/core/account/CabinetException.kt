/*
 * A cabinet request that failed: the server's error text, its code ("network" when the server
 * could not be reached, "bad_answer" for a reply that is not a JSON object), the HTTP status and
 * the whole error reply.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonObject

class CabinetException(
    message: String,
    val code: String? = null,
    val status: Int = 0,
    val body: JsonObject? = null,
) : Exception(message) {
    /** The server was not reached on any route. */
    val network: Boolean get() = code == "network"
}
