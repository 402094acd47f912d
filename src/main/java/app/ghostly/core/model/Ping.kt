/*
 * Records one serializable ping result; ok holds only when ms is positive, so zero or a negative
 * value means failure.
 */
package app.ghostly.core.model

import app.ghostly.core.vpn.BlockVerdict

import kotlinx.serialization.Serializable

@Serializable
data class Ping(
    val ms: Long,
    val at: Long,
    val quick: Boolean = false,
    val block: BlockVerdict? = null,
) {
    val ok: Boolean get() = ms > 0
}
