/*
 * Sends requests to the account cabinet over HTTP and keeps its session between launches. Every
 * call runs under one mutex. It builds an ordered list of routes, each a base URL taken direct or
 * through the tunnel, and sends on a cached client. It then folds any Set-Cookie values into the
 * persisted Saved record and parses the reply as a JSON object. All state changes go through
 * persist, which replaces the in-memory record and writes it to the FileStore. The companion holds
 * pure helpers for base order, cookies and failure classification.
 */
package app.ghostly.core.account

import app.ghostly.core.jsonX
import app.ghostly.core.store.FileStore
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The cabinet HTTP transport. Calls are serialised by a mutex, so cookies set by one response are in
 * force before the next request goes out. Each call tries the last route that answered first, then
 * every base direct and, while the tunnel is up, through its SOCKS port.
 */
class CabinetApi(
    private val platform: PlatformInfo,
    private val store: FileStore,
) {

    /**
     * In-memory copy of the persisted record, read when building headers and the base list. It is
     * replaced only through persist, so memory and file stay in step.
     */
    private var saved: Saved

    /**
     * Held for the whole of call, including the cookie write. Besides ordering requests, it also
     * keeps tunneled, lastRoute and saved from being changed by two calls at once.
     */
    private val gate = Mutex()

    /** Current tunnel SOCKS port, or `null` when the tunnel is down. */
    var tunnelPort: () -> Int? = { null }

    /** The subscription URL, or `null` when there is none; its host joins the base list when it is ours. */
    var subscriptionUrl: () -> String? = { null }

    /**
     * Created once and shared by every direct route; only the tunnelled client is ever closed
     * here.
     */
    private val direct = newClient(null)

    /** The tunnelled client, cached for its port. */
    private var tunneled: Pair<Int, HttpClient>? = null

    /** The last answering route, so a call does not rediscover it on every poll. */
    private var lastRoute: Pair<String, Boolean>? = null

    init {
        // When the store yields nothing, the defaults apply: no token, no device cookie, no
        // remembered base, and auto sign-in on.
        saved = store.load(FILE, Saved.serializer()) ?: Saved()
    }

    /** A cabinet session token is stored. */
    val hasSession: Boolean get() = !saved.token.isNullOrEmpty()

    /** Resume the remembered session automatically. On by default. */
    var autoSignIn: Boolean
        get() = saved.auto
        set(v) {
            // Writes to disk only on a real change, so setting the same value costs nothing.
            if (v != saved.auto) persist(saved.copy(auto = v))
        }

    /** The User-Agent sent with every request. */
    val userAgent: String
        get() = "GhostlyVPN/${platform.appVersion} " +
            "(${platform.os} ${platform.osVersion}; ${platform.deviceModelHeader})"

    /**
     * With expectSuccess off, a non-2xx status comes back as a response, so call can read its JSON
     * error body. With redirects off, a 3xx is judged like any other non-success status. The
     * 8-second connect timeout makes a dead route fail fast, and ConnectTimeoutException counts as
     * neverSent.
     */
    private fun newClient(socks: Int?) = HttpClient {
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 30_000
        }
        expectSuccess = false
        followRedirects = false
        if (socks != null) {
            // Routes through the tunnel's local SOCKS listener on the loopback address.
            engine { proxy = ProxyBuilder.socks("127.0.0.1", socks) }
        }
    }

    /** The client routed through the tunnel on [port]; a client for another port is closed and replaced. */
    private fun viaTunnel(port: Int): HttpClient {
        // The client is reused while the port is unchanged. If the tunnel comes back on another
        // port, say 1081 instead of 1080, the old client is closed and a new one is cached.
        tunneled?.let { (p, c) ->
            if (p == port) return c
            c.close()
        }
        return newClient(port).also { tunneled = port to it }
    }

    /** The bases to try, best first. */
    fun bases(): List<String> = baseOrder(saved.base, subscriptionUrl())

    /** Drop the stored session without a server round trip. */
    fun forgetSession() { persist(saved.copy(token = null)) }

    /**
     * POST a JSON body to a cabinet endpoint, returning the reply object. A [safe] call moves on to the
     * next route after any failure; otherwise only a failure that never reached the server does.
     */
    suspend fun post(
        path: String,
        body: JsonObject = EMPTY,
        safe: Boolean = false,
        device: Boolean = false,
    ): JsonObject = call(path, body, safe, device)

    /** GET a cabinet endpoint, returning the reply object. A GET is always [safe]: it changes nothing. */
    suspend fun get(path: String): JsonObject = call(path, null, safe = true, device = false)

    /** Decode a reply object with the shared Json instance. */
    suspend fun <T> decode(serializer: KSerializer<T>, json: JsonObject): T =
        jsonX.decodeFromJsonElement(serializer, json)

    private suspend fun call(
        path: String,
        body: JsonObject?,
        safe: Boolean,
        device: Boolean,
    ): JsonObject = gate.withLock {
        // Read once, so every route in this call agrees on whether the tunnel is up.
        val port = tunnelPort()
        // Routes, best first: the last route that answered (if it is still usable), then each base
        // direct and, while the tunnel is up, through it.
        val routes = buildList {
            // A remembered tunnelled route is dropped while the tunnel is down. distinct removes
            // the repeat it causes in the base list. Example: last route (A, tunnel), bases [A,
            // B], tunnel up gives (A, tunnel), (A, direct), (B, direct), (B, tunnel).
            lastRoute?.let { (base, tunnelled) -> if (!tunnelled || port != null) add(base to tunnelled) }
            for (base in bases()) {
                add(base to false)
                if (port != null) add(base to true)
            }
        }.distinct()
        var lastFailure: Throwable? = null
        for ((base, tunnelled) in routes) {
            val client = if (tunnelled) {
                // Tunnelled routes are only added when port is non-null, so the continue only
                // gives the compiler a non-null Int.
                viaTunnel(port ?: continue)
            } else {
                direct
            }
            val response = try {
                send(client, base + path, body, device)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastFailure = e
                // A request that may have reached the server ends a call that is not safe to repeat.
                if (safe || neverSent(e)) continue
                throw CabinetException(
                    tr(
                        "Сервер не ответил вовремя. Обновите кабинет, прежде чем повторять",
                    ),
                    "network",
                )
            }
            // The route and cookies are recorded as soon as any response arrives, even one that
            // then fails to parse or reports an error.
            lastRoute = base to tunnelled
            takeCookies(response.headers.getAll("Set-Cookie").orEmpty(), base)

            // An empty body, an HTML page or a JSON array all turn into null here; a cancellation
            // while the body is read goes on up.
            val json = runCatching { jsonX.parseToJsonElement(response.bodyAsText()).jsonObject }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
            if (json == null) {
                val failure = CabinetException(
                    tr(
                        "Сервер ответил непонятно (HTTP {0})",
                        response.status.value,
                    ),
                    "bad_answer",
                    response.status.value,
                )
                lastFailure = failure
                // A safe call goes on to the next route. A non-safe one stops, because the server
                // may already have acted.
                if (!safe) throw failure
                continue
            }

            // A 2xx reply succeeds unless its ok field is false; a null result from bool also
            // passes.
            if (response.status.isSuccess() && json.bool("ok") != false) {
                return@withLock json
            }
            // A reply the server understood but refused ends the call on every route, even a safe
            // one. The exception carries the server's error text, or a message built from the
            // status. It also carries the code, the status and the whole object.
            throw CabinetException(
                json.string("error")
                    ?: tr("Не получилось (HTTP {0})", response.status.value),
                json.string("code"), response.status.value, json,
            )
        }
        // Reached only when every route was skipped or failed in a way that allowed moving on. The
        // last failure's message, if any, is appended in parentheses.
        val reason = tr("Нет связи с сервером Ghostly. Проверьте интернет и попробуйте ещё раз")
        val tail = lastFailure?.message?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        throw CabinetException(reason + tail, "network")
    }

    /**
     * Headers are built per request from the current saved record, so cookies taken from a
     * previous response are sent. The device flag adds the hardware identity headers. A null body
     * means GET; otherwise the body is POSTed as JSON text.
     */
    private suspend fun send(client: HttpClient, urlString: String, body: JsonObject?, device: Boolean): HttpResponse {
        // Identity and cookie headers sent with every request.
        val applyHeaders: HttpRequestBuilder.() -> Unit = {
            header(HttpHeaders.UserAgent, userAgent)
            header("X-GV", "1")
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.AcceptLanguage, L10n.language)
            cookieHeader(saved.token, saved.device)?.let { header(HttpHeaders.Cookie, it) }
            if (device) {
                header("x-hwid", platform.hwid)
                header("x-device-os", platform.os)
                header("x-device-model", platform.deviceModelHeader)
            }
        }
        return if (body == null) {
            client.get(urlString) { applyHeaders() }
        } else {
            client.post(urlString) {
                applyHeaders()
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
    }

    /** Fold the response cookies into the persisted set, remembering the base that answered. */
    private fun takeCookies(setCookies: List<String>, base: String) {
        // The answering base is stored along with the cookies, so baseOrder puts it first on the
        // next launch. Nothing is written when token, device and base are all unchanged.
        val merged = applyCookies(setCookies, saved.token, saved.device)
        val updated = saved.copy(token = merged.first, device = merged.second, base = base)
        if (updated != saved) persist(updated)
    }

    /**
     * Memory is updated before the save, so the new values are in force even if writing the file
     * fails.
     */
    private fun persist(s: Saved) {
        saved = s
        store.save(FILE, Saved.serializer(), s)
    }

    /** What the cabinet keeps on the device between launches. */
    @Serializable
    private data class Saved(
        val token: String? = null,
        val device: String? = null,
        /** The base that last answered — tried first from then on. */
        val base: String? = null,
        /** Resume the session automatically. On by default. */
        val auto: Boolean = true,
    )

    companion object {
        private const val FILE = "cabinet.json"
        const val SESSION = "gv_s"
        const val DEVICE = "gv_d"

        val EMPTY: JsonObject = JsonObject(emptyMap())

        /**
         * Substrings matched against exception class simple names by neverSent.
         */
        private val CONNECT_FAILURES = listOf(
            "UnknownHost", "UnresolvedAddress", "ConnectException", "NoRouteToHost",
            "SSLHandshake", "PortUnreachable", "Socks",
        )

        /**
         * The base given by the `ghostly.cabinet` property, the remembered base (unless it is a legacy
         * domain), the current host of the subscription when it is ours, then the default cabinet
         * (left out while the property is set) — without trailing slashes or duplicates.
         */
        fun baseOrder(last: String?, subscription: String?): List<String> = buildList {
            val pinned = System.getProperty("ghostly.cabinet")?.also(::add)
            last?.takeIf { !GhostlyDomains.isLegacy(it) }?.let(::add)
            subscription?.takeIf { GhostlyDomains.isOurs(it) }?.let {
                // Adds the https form of the host that GhostlyDomains.current gives for the
                // subscription URL.
                add("https://" + GhostlyDomains.hostOf(GhostlyDomains.current(it)))
            }
            if (pinned == null) add("https://cabinet.example")
        }.map { it.trimEnd('/') }.distinct()

        /** The Cookie header for the stored session and device cookies, or `null` when there are none. */
        fun cookieHeader(token: String?, device: String?): String? =
            listOfNotNull(
                token?.takeIf { it.isNotEmpty() }?.let { "$SESSION=$it" },
                device?.takeIf { it.isNotEmpty() }?.let { "$DEVICE=$it" },
            ).joinToString("; ").ifEmpty { null }

        /**
         * Apply Set-Cookie headers to the stored session and device values. A session cookie that is
         * set without a live value clears the session; the device cookie is only ever replaced.
         */
        fun applyCookies(setCookies: List<String>, token: String?, device: String?): Pair<String?, String?> {
            // Example: token t1, device d0, headers "gv_s=; Max-Age=0" and "gv_d=abc" give (null,
            // abc). A session header with no live value clears the token; a dead device header
            // leaves d0.
            var t = token
            var d = device
            for (name in listOf(SESSION, DEVICE)) {
                // Each header is parsed once per name. When a name is set more than once, the last
                // live value wins.
                val mine = setCookies.mapNotNull { parseSetCookie(it) }.filter { it.first == name }
                if (mine.isEmpty()) continue
                val live = mine.lastOrNull { it.second.isNotEmpty() && it.third }
                if (name == SESSION) {
                    t = live?.second
                } else if (live != null) {
                    d = live.second
                }
            }
            return t to d
        }

        /** Name, value and whether the cookie is still live; `null` when the header has no `name=value`. */
        fun parseSetCookie(header: String): Triple<String, String, Boolean>? {
            // Example: "gv_s=\"abc\"; Path=/; Max-Age=0" gives (gv_s, abc, false).
            val parts = header.split(';').map { it.trim() }
            val first = parts.firstOrNull()?.takeIf { it.contains('=') } ?: return null
            val name = first.substringBefore('=').trim()
            // Only the first '=' splits the pair, so a value that itself contains '=' is kept
            // whole.
            val value = first.substringAfter('=').trim().removeSurrounding("\"")
            val maxAge = parts.drop(1)
                .firstOrNull { it.startsWith("max-age", ignoreCase = true) }
                ?.substringAfter('=')?.trim()?.toLongOrNull()
            // A Max-Age that is not a number is treated as absent. Of the Expires attribute, only
            // a value containing 1970 marks the cookie expired.
            val expired = parts.drop(1).any { it.startsWith("expires", ignoreCase = true) && it.contains("1970") }
            return Triple(name, value, value.isNotEmpty() && (maxAge == null || maxAge > 0L) && !expired)
        }

        /** True when the failure happened before the request could reach the server. */
        fun neverSent(e: Throwable): Boolean {
            // Besides a direct connect timeout, the exception and up to five causes are checked by
            // class name. For example, an exception wrapping an UnknownHostException counts as
            // never sent.
            if (e is ConnectTimeoutException) return true
            return generateSequence(e) { it.cause }.take(6).any { x ->
                val n = x::class.simpleName.orEmpty()
                CONNECT_FAILURES.any { n.contains(it) }
            }
        }

        /** The non-empty value of query parameter [name] in [url], or `null`. */
        fun queryParam(url: String, name: String): String? =
            url.substringBefore('#').substringAfter('?', "")
                .split('&')
                .firstOrNull { it.substringBefore('=') == name }
                ?.substringAfter('=', "")
                ?.takeIf { it.isNotEmpty() }
    }
}
