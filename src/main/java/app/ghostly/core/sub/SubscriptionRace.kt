/*
 * Runs several attempts concurrently and returns the first success, tagged with its index and the
 * indices that failed before it. Each racer sends one indexed Result to a shared channel, which
 * the caller reads in arrival order; if all fail, it rethrows the chosen error.
 */
package app.ghostly.core.sub

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

suspend fun <T> raceSubscription(attempts: List<suspend () -> T>): SubscriptionAnswer<T> =
    coroutineScope {
        // An empty list throws IllegalArgumentException before any racer starts.
        require(attempts.isNotEmpty())
        // Capacity equals the attempt count: every racer sends exactly one
        // result, so no send() can block once the receiver has returned.
        val results = Channel<Pair<Int, Result<T>>>(capacity = attempts.size)
        val jobs = attempts.mapIndexed { i, attempt ->
            launch {
                // A cancelled racer must die instead of delivering its
                // cancellation as a failure, hence the ensureActive check.
                val r = try {
                    Result.success(attempt())
                } catch (e: Exception) {
                    currentCoroutineContext().ensureActive()
                    Result.failure(e)
                }
                results.send(i to r)
            }
        }
        val failed = mutableSetOf<Int>()
        var lastError: Throwable? = null
        try {
            repeat(attempts.size) {
                // Results arrive in completion order, not list order: with three attempts where
                // attempt 2 fails and then attempt 0 succeeds, the answer is index 0 with failed
                // set {2}.
                val (i, r) = results.receive()
                r.fold(
                    onSuccess = {
                        return@coroutineScope SubscriptionAnswer(i, it, failed.toSet())
                    },
                    // Keep the first failure, but let a definitive
                    // SubscriptionException replace it.
                    onFailure = {
                        failed += i
                        if (lastError == null ||
                            (it is SubscriptionException && it.definitive)
                        ) lastError = it
                    },
                )
            }
            // Reached only after every attempt has failed, so lastError is set.
            throw lastError!!
        } finally {
            // Stop the remaining racers and release the channel.
            jobs.forEach { it.cancel() }
            results.close()
        }
    }
