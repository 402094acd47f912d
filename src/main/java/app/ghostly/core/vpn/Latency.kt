/*
 * Reduces repeated latency probes to one millisecond figure, skipping failed samples.
 */
package app.ghostly.core.vpn

/** pure reduction of latency samples into one millis figure */
object Latency {
    /** number of samples taken per measurement */
    const val SAMPLES = 3

    /** median of the valid (>0) samples; -1 when nothing answered */
    fun settle(samples: List<Long>): Long {
        val ok = samples.filter { it > 0L }.sorted()
        // Example: [0,40,30,50] keeps [30,40,50] and index 1 gives 40, while [30,40] gives 30.
        return if (ok.isEmpty()) -1L else ok[(ok.size - 1) / 2] // lower-median for an even count
    }
}
