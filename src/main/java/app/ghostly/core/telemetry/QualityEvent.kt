package app.ghostly.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One quality measurement. */
@Serializable
data class QualityEvent(
    @SerialName("t") val k: String,      // tool id
    @SerialName("s") val srv: String,    // scenario
    @SerialName("p") val proto: String,  // provider
    val ok: Boolean,    // whether the run succeeded
    val ms: Long,       // duration of the run
    val net: String,    // network class
    @SerialName("at") val t: Long,       // timestamp, seconds
    val m: String? = null, // optional metric
    @SerialName("b") val block: String? = null, // optional bucket
)
