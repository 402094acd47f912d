/*
 * Fetches a subscription: one GET raced over the direct route, over the host pinned to an address
 * from DNS over HTTPS (for a system resolver that blocks it) and, while the tunnel is up, over
 * the tunnel's loopback SOCKS listener. The device headers go out header-safe; the answer's
 * subscription-userinfo and profile-title headers and its body (through LinkParser) come back.
 */
package app.ghostly.core.sub

import app.ghostly.core.headerSafe
import app.ghostly.core.link.LinkParser
import app.ghostly.core.model.Server
import app.ghostly.core.model.SubscriptionInfo
import app.ghostly.core.vpn.PinnedEngine
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.xray.ServerAddressPin
import app.ghostly.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.JsonObject

/** What a subscription answered: its servers, its mihomo config if it is one, its counters and title. */
data class FetchedSubscription(
    val servers: List<Server>,
    val mihomo: JsonObject?,
    val info: SubscriptionInfo?,
    val title: String?,
)

/**
 * GETs [url] directly and, when [tunnelPort] is set, through the tunnel's SOCKS listener (the
 * JVM's LoopbackAuthenticator answers its auth); the first answer wins. A 4xx is definitive.
 */
suspend fun fetchSubscription(url: String, platform: PlatformInfo, tunnelPort: Int?): FetchedSubscription {
    val routes = listOfNotNull<suspend () -> FetchedSubscription>(
        { fetchOnce(url, platform, null) },
        tunnelPort?.let { port -> { fetchOnce(url, platform, port) } },
        java.net.URI(url).host?.takeIf { ServerAddressPin.isDomain(it) }?.let { host ->
            {
                val ip = platform.resolvePinned(host) ?: throw SubscriptionException(tr("Сервер подписки не ответил"))
                fetchOnce(url, platform, null, host to ip)
            }
        },
    )
    return raceSubscription(routes).value
}

private suspend fun fetchOnce(url: String, platform: PlatformInfo, socks: Int?, pinned: Pair<String, String>? = null): FetchedSubscription {
    val setup: (HttpClientConfig<*>) -> Unit = {
        it.install(HttpTimeout) {
            connectTimeoutMillis = 8_000
            requestTimeoutMillis = 30_000
        }
        it.expectSuccess = false
    }
    val client = if (pinned != null) PinnedEngine.client(pinned.first, pinned.second, setup) else HttpClient(OkHttp) {
        setup(this)
        if (socks != null) engine { proxy = ProxyBuilder.socks("127.0.0.1", socks) }
    }
    return client.use {
        val r = it.get(url) {
            header(HttpHeaders.UserAgent, "GhostlyVPN/${platform.appVersion} (${platform.os} ${platform.osVersion}; ${platform.deviceModelHeader})".headerSafe())
            header("x-hwid", platform.hwid.headerSafe())
            header("x-device-os", platform.os.headerSafe())
            header("x-ver-os", platform.osVersion.headerSafe())
            header("x-device-model", platform.deviceModelHeader.headerSafe())
            header("x-app-version", platform.appVersion.headerSafe())
        }
        val code = r.status.value
        if (code in 400..499) throw SubscriptionException(tr("Подписка не найдена или отключена (HTTP {0})", code), definitive = true)
        if (code !in 200..299) throw SubscriptionException(tr("Сервер подписки не ответил (HTTP {0})", code))
        val content = LinkParser.parse(r.bodyAsText())
        if (content.servers.isEmpty() && content.mihomo == null) {
            throw SubscriptionException(tr("В подписке нет серверов"), definitive = true)
        }
        FetchedSubscription(
            content.servers, content.mihomo,
            r.headers["subscription-userinfo"]?.let(::userInfo),
            r.headers["profile-title"]?.let(::profileTitle),
        )
    }
}

/** `upload=1; download=2; total=3; expire=4` → counters; absent fields stay 0. */
internal fun userInfo(header: String): SubscriptionInfo? {
    val m = header.split(';').mapNotNull { p ->
        p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim().lowercase() to it[1].trim().toLongOrNull() }
    }.toMap()
    if (m.isEmpty()) return null
    return SubscriptionInfo(m["upload"] ?: 0L, m["download"] ?: 0L, m["total"] ?: 0L, m["expire"] ?: 0L)
}

/** The title as sent, or decoded when it comes as `base64:…`. */
internal fun profileTitle(header: String): String? =
    (if (header.startsWith("base64:")) LinkParser.decodeBase64(header.removePrefix("base64:")) else header)
        ?.trim()?.takeIf { it.isNotEmpty() }
