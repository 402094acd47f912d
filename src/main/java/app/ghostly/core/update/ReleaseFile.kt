/*
 * Serializable file description where only the SHA-256 is required, with size, version and notes
 * optional.
 */
package app.ghostly.core.update

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseFile(
    val size: Long = 0,
    val sha256: String,
    val version: String? = null,
    val notes: List<String> = emptyList(),
)
