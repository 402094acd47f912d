/*
 * Holds one subscription decoded by kotlinx.serialization, with every field defaulted so absent
 * JSON keys become empty, zero or null, and derives the unlimited-time and unlimited-traffic flags
 * from those values.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Одна подписка Кабинета. */
@Serializable
data class CabinetSub(
    val id: String = "",
    val plan: String = "",
    @SerialName("plan_id") val planId: String? = null,
    val expiry: Long = 0,
    val active: Boolean = false,
    @SerialName("traffic_gb") val trafficGb: Int = 0,
    val used: Long = 0,
    val devices: Int = 0,
    val url: String = "",
    val page: String? = null,
    val backup: String? = null,
    val pools: SubPools? = null,
    val hw: List<Device> = emptyList(),
    val hwb: List<Device> = emptyList(),
    val bot: Boolean = false,
) {
    /** expiry <= 0 — бессрочно по времени. */
    val unlimitedTime: Boolean get() = expiry <= 0
    /**
     * Unlimited when trafficGb is zero or negative, or when pools says unlimited; with pools null
     * only trafficGb counts, so trafficGb 50 and null pools gives false.
     */
    val unlimitedTraffic: Boolean get() = trafficGb <= 0 || pools?.unlimited == true
}
