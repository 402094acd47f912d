package app.ghostly.core.telemetry

import kotlinx.serialization.Serializable

/** One quality measurement. */
@Serializable
data class QualityEvent(
    val t: String,      // tool id
    val s: String,      // scenario
    val p: String,      // provider
    val ok: Boolean,    // whether the run succeeded
    val ms: Long,       // duration of the run
    val net: String,    // network class
    val at: Long,       // timestamp
    val m: String? = null, // optional metric
    val b: String? = null, // optional bucket
)
