/*
 * A one-shot 0→1 progress value kept in Compose state, so composables that read value redraw as it
 * changes. set jumps to a value directly, and run animates from 0 to 1 frame by frame.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos

/**
 * A one-shot 0→1 animation clock for staged reveals. Unlike
 * `rememberInfiniteTransition` (which loops forever), this runs once on demand
 * via [run] and then rests at 1. Drive the reveal from [value].
 *
 * It ticks off the UI frame clock ([withFrameNanos]) and advances by elapsed
 * time, not by frame count, so dropped frames don't slow the motion. Each
 * frame's step is clamped to [run]'s `maxStepMs` so one long hitch can't jump
 * the reveal ahead.
 */
class StepClock(initial: Float = 1f) {
    private val state = mutableFloatStateOf(initial)
    val value: Float
        get() = state.floatValue

    fun set(v: Float) { state.floatValue = v }

    /** Animates [value] 0 → 1 over [durationMs] of accumulated frame time, then
     * rests at 1. [maxStepMs] bounds the per-frame step against a hitch. */
    suspend fun run(durationMs: Int, maxStepMs: Long = 34L) {
        state.floatValue = 0f
        var acc = 0L
        var last = -1L
        while (acc < durationMs) {
            // The first frame only records its timestamp, so time starts counting from the second
            // frame.
            withFrameNanos { t ->
                if (last >= 0L) acc += ((t - last) / 1_000_000L).coerceIn(0L, maxStepMs)
                last = t
                state.floatValue = (acc.toFloat() / durationMs).coerceAtMost(1f)
            }
        }
        // Ends on exactly 1. With durationMs of zero or less the loop never runs, so value jumps
        // straight to 1.
        state.floatValue = 1f
    }
}
