/*
 * Client of mihomo's REST controller on 127.0.0.1:port, authed with `Authorization: Bearer <secret>`:
 * the /traffic line stream, proxy delay, selection in a group, the group list and the version.
 */
package app.ghostly.core.mihomo

import app.ghostly.core.jsonX
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** A proxy group of the running config: its [type] (Selector, URLTest, Fallback), current pick and members. */
data class ProxyGroupInfo(val name: String, val type: String, val now: String?, val all: List<String>)

class MihomoApi(val port: Int, val secret: String) {
    private val http = HttpClient(OkHttp) { install(HttpTimeout) }

    private fun HttpRequestBuilder.at(vararg path: String, timeoutMs: Long? = 5_000) {
        url {
            protocol = io.ktor.http.URLProtocol.HTTP
            host = "127.0.0.1"
            this.port = this@MihomoApi.port
            appendPathSegments(*path)
        }
        bearerAuth(secret)
        timeout { requestTimeoutMillis = timeoutMs }
    }

    /** (up, down) bytes per tick from `GET /traffic`, until the stream ends. */
    fun traffic(): Flow<Pair<Long, Long>> = flow {
        http.prepareGet { at("traffic", timeoutMs = null) }.execute { collectTraffic(it) }
    }

    /** Delay of proxy [name] to [url] measured by mihomo, or -1 on failure. */
    suspend fun delay(name: String, url: String, timeoutMs: Int = 5000): Long = runCatching {
        val r = http.get {
            at("proxies", name, "delay", timeoutMs = timeoutMs + 2_000L)
            this.url.parameters.append("url", url)
            this.url.parameters.append("timeout", timeoutMs.toString())
        }
        if (!r.status.isSuccess()) return -1L
        jsonX.parseToJsonElement(r.bodyAsText()).jsonObject["delay"]?.jsonPrimitive?.longOrNull ?: -1L
    }.getOrElse { if (it is CancellationException) throw it else -1L }

    /** Selects [name] in selector [group] (`PUT /proxies/{group}`); true when mihomo took it. */
    suspend fun select(group: String, name: String): Boolean = runCatching {
        http.put {
            at("proxies", group)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name) }.toString())
        }.status.isSuccess()
    }.getOrDefault(false)

    /** The Selector / URLTest / Fallback entries of `GET /proxies`. */
    suspend fun groups(): List<ProxyGroupInfo> = runCatching {
        proxies().mapNotNull { (name, e) ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val type = o["type"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            if (type !in GROUP_TYPES) return@mapNotNull null
            ProxyGroupInfo(
                name = name,
                type = type,
                now = o["now"]?.jsonPrimitive?.contentOrNull,
                all = (o["all"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            )
        }
    }.getOrDefault(emptyList())

    /** Names of the proxies of provider [provider] (`GET /providers/proxies/{provider}`), in order. */
    suspend fun providerProxies(provider: String): List<String> = runCatching {
        val body = http.get { at("providers", "proxies", provider) }.bodyAsText()
        (jsonX.parseToJsonElement(body).jsonObject["proxies"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull }
    }.getOrDefault(emptyList())

    /** mihomo's version (`GET /version`), or null while it doesn't answer. */
    suspend fun version(): String? = runCatching {
        val r = http.get { at("version", timeoutMs = 2_000) }
        if (!r.status.isSuccess()) return null
        jsonX.parseToJsonElement(r.bodyAsText()).jsonObject["version"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    private suspend fun proxies(): JsonObject =
        jsonX.parseToJsonElement(http.get { at("proxies") }.bodyAsText()).jsonObject["proxies"] as? JsonObject
            ?: JsonObject(emptyMap())

    fun close() = http.close()

    private companion object {
        val GROUP_TYPES = setOf("Selector", "URLTest", "Fallback")
    }
}
