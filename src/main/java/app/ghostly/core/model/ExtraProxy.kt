/*
 * Serializable extra proxy entry; the built outbound is transient, so a decoded entry has none
 * until one is attached.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

@Serializable
data class ExtraProxy(
    val id: String,
    val type: ExtraProxyType = ExtraProxyType.SOCKS,
    val port: Int,
    val enabled: Boolean = true,
    val auth: Boolean = false,
    val user: String = "",
    val pass: String = "",
    val profileId: String? = null,
    val serverName: String? = null,
    /** Готовый outbound. Не сериализуется. */
    @Transient val outbound: JsonObject? = null
) {
    /**
     * Port 1080 passes the range check, while 80 or 70000 fail.
     */
    val ready: Boolean get() = enabled && outbound != null && port in 1024..65535
}
