package app.ghostly.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One quality measurement. */
@Serializable
data class QualityEvent(
    @SerialName("t") val k: String,      // kind, e.g. "connect"
    @SerialName("s") val srv: String,    // server name
    @SerialName("p") val proto: String,  // protocol
    val ok: Boolean,    // whether the run succeeded
    val ms: Long,       // duration of the run
    val net: String,    // network class
    @SerialName("at") val t: Long,       // timestamp, seconds
    val m: String? = null, // optional metric
    @SerialName("b") val block: String? = null, // optional block verdict
)
