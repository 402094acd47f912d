package app.ghostly.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One server of a profile. A link server carries the xray [outbound] built from its [link]; a
 * raw-config server carries the whole xray [config]. [pool] is the traffic pool (see guessPool).
 */
@Serializable
data class Server(
    val id: String,
    val name: String,
    val protocol: String,
    val host: String? = null,
    val port: Int = 0,
    val transport: String? = null,
    val security: String? = null,
    val link: String? = null,
    val outbound: JsonObject? = null,
    val config: JsonObject? = null,
    val pool: String? = guessPool(name),
    /** A Smart Connect entry that picks among the others. */
    val isAuto: Boolean = false,
    /** Lower is tried first on failover. */
    val autoPriority: Int = 0,
) {
    val isWhitelist: Boolean get() = pool == POOL_WL || pool == POOL_WL2
    val isPublicReserve: Boolean get() = pool == POOL_RESERVE
}

/** What a profile holds besides its identity: its servers and, for mihomo configs, the config. */
@Serializable
data class ProfileContent(val servers: List<Server>, val mihomo: JsonObject? = null)

/** A subscription (with [url]) or a set of imported links, with its servers. */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val url: String? = null,
    val servers: List<Server> = emptyList(),
    val mihomo: JsonObject? = null,
    /** The content of the other format, kept while the current one is shown. */
    val stash: ProfileContent? = null,
    val info: SubscriptionInfo? = null,
    val updatedAt: Long = 0L,
)

@Serializable enum class CoreType { XRAY, MIHOMO }

/** URL runs a real request through the core; TCP and ICMP probe the server directly. */
@Serializable enum class PingMethod { URL, TCP, ICMP }

/** PROXY sets the OS proxy to the core's HTTP inbound; TUN captures all traffic. */
@Serializable enum class DesktopMode { PROXY, TUN }
