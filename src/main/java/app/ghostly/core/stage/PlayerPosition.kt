/*
 * Turns sparse position reports into a bar position that moves forward smoothly. report stores an
 * anchor: a position and the time it was reported. positionMs projects forward from that anchor
 * and never shows less than the highest value it has shown before. That floor drops only on the
 * first report, a track change or a rewind. Before any report, positionMs returns 0.
 */
package app.ghostly.core.stage

import kotlin.math.max
import kotlin.math.min

/**
 * Smoothed playback position for progress bars. A track change, or a rewind of more than
 * [REWIND_DETECTION_MS], re-anchors the bar to the reported position. Smaller backward steps hold
 * the last shown value until forward playback catches up. A position past the known duration is
 * clamped to it rather than shown running off the end.
 */
class PlayerPosition {
    private var trackKey = ""
    private var baseMs = 0L
    private var baseAtMs = 0L
    private var lastReportedMs = 0L
    /**
     * Highest position shown so far.
     */
    private var stableMs = 0L
    private var hasReport = false
    var advancing = false
        private set

    fun report(trackKey: String, reportedMs: Long, advancing: Boolean, atMs: Long) {
        val trackChanged = trackKey != this.trackKey
        // Example: last 10000, new 9400 gives 9900 < 10000, so it rewinds and the floor resets to
        // 9400; a report of 9600 is held.
        val rewound = !trackChanged && reportedMs + REWIND_DETECTION_MS < lastReportedMs
        if (!hasReport || trackChanged || rewound) {
            this.trackKey = trackKey
            stableMs = reportedMs
        }
        hasReport = true
        baseMs = reportedMs
        baseAtMs = atMs
        lastReportedMs = reportedMs
        this.advancing = advancing
    }

    /** Current position, clamped to the track's duration when it is known. */
    fun positionMs(nowMs: Long, durationMs: Long): Long {
        if (!hasReport) return 0L
        // Projects only while advancing with a positive base. A clock earlier than the anchor
        // counts as zero elapsed. Example: base 5000 at 1000, now 3500 gives 7500.
        val position = if (advancing && baseMs > 0L) baseMs + max(0L, nowMs - baseAtMs) else baseMs
        val bounded = if (durationMs > 0L) min(position, durationMs) else position
        // Reading the position raises the stored floor, so each call affects what later calls
        // return.
        stableMs = bounded.coerceAtLeast(stableMs)
        // A duration of zero or less counts as unknown and skips the clamp.
        if (durationMs > 0L) stableMs = stableMs.coerceAtMost(durationMs)
        return stableMs
    }

    companion object {
        /** Backward steps smaller than this are held instead of being treated as a rewind. */
        const val REWIND_DETECTION_MS = 500L
    }
}
