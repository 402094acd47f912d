/*
 * Groups quality events with app, os and core strings; v defaults to 1.
 */
package app.ghostly.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class QualityBatch(
    val v: Int = 1,
    val app: String,
    val os: String,
    val core: String,
    val events: List<QualityEvent>,
)
