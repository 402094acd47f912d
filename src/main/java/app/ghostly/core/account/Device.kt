package app.ghostly.core.account

import kotlinx.serialization.Serializable

// A signed-in device.
@Serializable
data class Device(
    val id: String = "",
    val model: String = "",
    val os: String? = null,
    /** How long ago the device was last active. */
    val ago: String? = null,
    val active: Boolean = true,
)
