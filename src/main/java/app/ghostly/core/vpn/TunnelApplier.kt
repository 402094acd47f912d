/*
 * Coalesces reconfiguration requests and serialises tunnel setup. request() bumps a force counter
 * when asked and sends a quiet window into a conflated channel. The worker coroutine started in
 * init waits for that window to pass with no new request, then calls reapply when the tunnel is
 * live and either a force is pending or desired() differs from applied. connect, connectSnapshot
 * and inPlace share one Mutex, and the connect forms update applied, which the worker compares
 * against.
 */
package app.ghostly.core.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

/**
 * Applies a tunnel configuration.
 *
 * Requests are debounced: a worker waits until no new request has arrived for the quiet
 * period, then calls [reapply] if a forced request is pending or if the desired state
 * differs from [applied]. All connects and in-place changes are serialised by one [Mutex].
 */
class TunnelApplier<S>(
    scope: CoroutineScope,
    private val debounceMs: Long,
    private val live: () -> Boolean,
    private val desired: () -> S,
    private val reapply: suspend () -> Unit,
) {
    /** Serialises connects, snapshot connects and in-place changes. */
    private val lock = Mutex()
    /** Increments whenever a caller asks for a forced reapply. */
    private val forcedGeneration = MutableStateFlow(0L)
    /** Force generation last handled by the worker. */
    private var appliedForce = 0L

    /** The value the tunnel was last set up against. */
    var applied: S? = null
        private set

    private val requests = Channel<Long>(Channel.CONFLATED)

    init {
        scope.launch {
            // Each received value is a quiet window in milliseconds, and it starts one debounce
            // cycle.
            for (first in requests) {
                var quiet = first
                while (true) {
                    val next =
                        withTimeoutOrNull(quiet) {
                            requests.receiveCatching().getOrNull()
                        }
                    if (next != null) {
                        // The window only grows. For example, a 50 ms request followed by a 200 ms
                        // one makes the next wait 200 ms, and every arrival restarts the wait.
                        quiet = max(quiet, next)
                        continue
                    }

                    // Quiesced. With no live tunnel, pending forced requests are dropped.
                    if (!live()) {
                        // Marks every force seen so far as handled, so it will not trigger a
                        // reapply later.
                        appliedForce = forcedGeneration.value
                        break
                    }

                    // Reapply when a forced request is pending or the desired state changed.
                    val forceGen = forcedGeneration.value
                    // With forcedGeneration at 3 and appliedForce at 2, reapply runs even though
                    // desired() equals applied.
                    if (forceGen == appliedForce && desired() == applied) break
                    reapply()
                    // Stores the generation read before reapply, so a force made during reapply
                    // stays pending for the next cycle.
                    appliedForce = forceGen
                    break
                }
            }
        }
    }

    fun request(
        force: Boolean = false,
        quietMs: Long = debounceMs,
    ) {
        if (force) forcedGeneration.update { it + 1L }
        // A zero or negative quietMs becomes 1 ms.
        requests.trySend(quietMs.coerceAtLeast(1L))
    }

    /**
     * Run [block] under the lock and record [state] as applied once it returns.
     * Use for callers that *know* the desired value.
     */
    suspend fun <T> connect(
        state: S,
        block: suspend () -> T,
    ): T =
        lock.withLock {
            val result = block()
            // Set only when block returns normally. If it throws, applied keeps its old value.
            applied = state
            result
        }

    /**
     * Run [block] with a *snapshot* of what should be applied, taken after the lock is
     * acquired. Use when the desired value lives in mutable state that can change while
     * we wait for the lock; the first part of the snapshot is recorded as applied.
     */
    suspend fun <V, T> connectSnapshot(
        snapshot: () -> Pair<S, V>,
        block: suspend (V) -> T,
    ): T =
        lock.withLock {
            // Read after acquiring the lock, so it reflects what the previous lock holder left.
            val (state, payload) = snapshot()
            val result = block(payload)
            applied = state
            result
        }

    /** Run [block] with the lock, without changing [applied]. For in-place reconfigures. */
    suspend fun <T> inPlace(block: suspend () -> T): T = lock.withLock { block() }

    /** Set [applied] without going through the lock. */
    fun markApplied(state: S) {
        // Not serialised with connect or connectSnapshot, which also write applied.
        applied = state
    }
}
