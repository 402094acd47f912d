/*
 * Groups quality events with app, os and core strings; v defaults to 1.
 */
package app.ghostly.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QualityBatch(
    val v: Int = 1,
    @SerialName("app") val appVersion: String,
    val os: String,
    val core: String,
    val events: List<QualityEvent>,
)
