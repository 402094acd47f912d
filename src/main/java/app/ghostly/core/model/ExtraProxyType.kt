/*
 * Supported proxy kinds, each with a display title and URL scheme.
 */
package app.ghostly.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ExtraProxyType(val title: String, val scheme: String) {
    SOCKS("SOCKS5", "socks5"),
    HTTP("HTTP", "http")
}
