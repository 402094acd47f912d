/*
 * Holds subscription counters, with the used total and the unlimited flags computed again on each
 * read.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

/**
 * Subscription status: traffic counters, quota, expiry and any named traffic
 * pools. Fields that were not reported stay 0 (or empty).
 */
@Serializable
data class SubscriptionInfo(
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long = 0L,
    val expire: Long = 0L,
    val pools: List<TrafficPool> = emptyList(),
    /** When the traffic cap renews (0 = unknown). */
    val cycleEnd: Long = 0L,
) {
    /**
     * Sum of both directions, e.g. 3 upload plus 7 download gives 10.
     */
    val used: Long get() = upload + download
    /**
     * A zero or negative total, which is also the unreported default, means no traffic cap.
     */
    val unlimitedTraffic: Boolean get() = total <= 0L
    val unlimitedTime: Boolean get() = expire <= 0L
}
