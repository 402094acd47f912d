/*
 * Serializable record pairing a version with a count and millisecond timestamp, both defaulting to
 * zero.
 */
package app.ghostly.core.update

import kotlinx.serialization.Serializable

@Serializable
data class InstallTry(val version: String, val count: Int = 0, val atMs: Long = 0L)
