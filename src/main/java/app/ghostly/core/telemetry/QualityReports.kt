/*
 * Collects connection and probe outcomes in a bounded in-memory list and uploads them as JSON
 * batches over HTTPS. Each `record` call launches a coroutine in the given scope that appends an
 * event under a mutex. It then starts an upload only when `due` allows and no other upload is
 * running. The network call runs outside the lock. Afterwards the flag is cleared and, on success,
 * only the events that were sent are removed.
 */
package app.ghostly.core.telemetry

import app.ghostly.core.jsonX

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Buffers the app's own connect/probe outcomes and ships them in batches.
 *
 *  - never blocks the caller
 *  - the buffer is bounded
 *  - network failures are swallowed silently
 */
class QualityReports(
    private val scope: CoroutineScope,
    private val appVersion: String,
    private val os: String,
    private val enabled: () -> Boolean,
    private val now: () -> Long,
) {
    /**
     * Guards `buffer`, `lastSentAt` and `sending`; it is held only while the list is edited, never
     * across the network call.
     */
    private val gate = Mutex()
    private val buffer = ArrayList<QualityEvent>()
    private var lastSentAt = now()
    /**
     * Keeps at most one batch in flight; other launches only append and leave.
     */
    private var sending = false

    private val client: HttpClient by lazy {
        HttpClient {
            install(HttpTimeout) {
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 8_000
                socketTimeoutMillis = 15_000
            }
            // Non-2xx replies come back as responses instead of exceptions, so `send` decides
            // delivery from the status code.
            expectSuccess = false
            followRedirects = false
        }
    }

    /**
     * Record one outcome. Returns immediately; the work runs in [scope].
     */
    fun record(
        kind: String,
        server: String,
        protocol: String,
        ms: Long,
        net: String,
        core: String,
        method: String? = null,
        block: String? = null,
    ) {
        if (!enabled()) return
        // Taken before launching, so the event time and the flush check reflect when `record` was
        // called.
        val ts = now()
        scope.launch {
            val batch = gate.withLock {
                // Negative or zero `ms` marks a failure: -1 gives ok=false and ms=0, while 90000
                // is clamped to 60000; `t` is in seconds.
                buffer += QualityEvent(
                    k = kind,
                    srv = server.take(80),
                    proto = protocol.take(24),
                    ok = ms > 0,
                    ms = ms.coerceIn(0, 60_000),
                    net = net,
                    t = ts / 1000,
                    m = method,
                    block = block,
                )
                // Bound the buffer: a stuck endpoint must not grow memory.
                trim(buffer, MAX_KEPT)
                // Returning here also releases the lock; the event stays buffered for a later
                // flush.
                if (sending || !due(buffer.size, lastSentAt, ts)) return@launch
                sending = true
                QualityBatch(
                    appVersion = appVersion,
                    os = os,
                    core = core,
                    events = buffer.toList(),
                )
            }
            // Cancellation is rethrown so the scope can still stop; any other error counts as not
            // delivered.
            val ok = runCatching { send(batch) }.getOrElse {
                if (it is CancellationException) throw it
                false
            }
            gate.withLock {
                sending = false
                // Set even after a failed send, so a retry waits another `EVERY_MS` unless the
                // buffer reaches `BATCH`.
                lastSentAt = ts
                // Only delete what was actually delivered; anything recorded
                // while this request was in flight rides the next batch.
                if (ok) buffer.removeAll(batch.events.toSet())
            }
        }
    }

    /**
     * The body is encoded once and reused for each host.
     */
    private suspend fun send(batch: QualityBatch): Boolean = withContext(Dispatchers.IO) {
        val body = jsonX.encodeToString(QualityBatch.serializer(), batch)
        // Try each host in turn until one accepts the batch.
        for (host in REPORT_HOSTS) {
            val ok = runCatching {
                val r = client.post("$host$PATH") {
                    header(HttpHeaders.UserAgent, "Tunnelkit/$appVersion ($os)")
                    header("X-GV", "1")
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                r.status.isSuccess()
            }.getOrElse {
                if (it is CancellationException) throw it
                false
            }
            // True at the first 2xx reply; false only when every host fails.
            if (ok) return@withContext true
        }
        false
    }

    companion object {
        const val PATH = "/api/web/app/q"
        /** The report hosts in turn, read at each send; `-Dghostly.reports=<base>,…` points them elsewhere. */
        val REPORT_HOSTS: List<String> get() = System.getProperty("ghostly.reports")?.split(',')
            ?: listOf("https://reports-a.example", "https://reports-b.example")
        const val BATCH = 40
        const val EVERY_MS = 10 * 60 * 1000L
        const val MAX_KEPT = 300

        /** Flush rule: a full batch, or anything pending once [EVERY_MS] has passed. */
        fun due(size: Int, lastSentAt: Long, now: Long): Boolean =
            size >= BATCH || (size > 0 && now - lastSentAt >= EVERY_MS)

        fun <T> trim(list: MutableList<T>, max: Int) {
            // Drops the oldest entries from the front: 301 items with max 300 removes index 0.
            if (list.size > max) list.subList(0, list.size - max).clear()
        }
    }
}
