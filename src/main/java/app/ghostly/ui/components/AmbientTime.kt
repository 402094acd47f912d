/*
 * The shared ambient clock. The root provides one ticking clock through LocalAmbientTime; every
 * slow ambient motion reads it instead of running its own infinite animation, so hiding the window
 * stops them all at once.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.flow.collectLatest

/** Ambient time in ms; stands still at 0 unless the root provides [rememberAmbientTime]. */
val LocalAmbientTime = staticCompositionLocalOf<State<Long>> { mutableLongStateOf(0L) }

/**
 * A clock that advances with frames while [AmbientMotion.visible] is true, in steps of
 * [AmbientMotion.STEP_MS]. While hidden it stops and resumes where it left off. An installed
 * [AmbientMotion.reelClock] drives it instead.
 */
@Composable
fun rememberAmbientTime(): State<Long> {
    val time = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        var run = 0L
        AmbientMotion.visible.collectLatest { on ->
            if (!on) return@collectLatest
            var last = -1L
            while (true) {
                withFrameMillis { ms ->
                    if (last >= 0) run += ms - last
                    last = ms
                    time.longValue = AmbientMotion.reelClock?.invoke() ?: (run - run % AmbientMotion.STEP_MS)
                }
            }
        }
    }
    return time
}

/** A value looping from [from] to [to] every [periodMs] on the ambient clock, shaped by [easing]. */
@Composable
fun ambientFloat(from: Float, to: Float, periodMs: Int, easing: Easing): State<Float> {
    val time = LocalAmbientTime.current
    return remember(time, from, to, periodMs, easing) {
        derivedStateOf { from + (to - from) * easing.transform((time.value % periodMs).toFloat() / periodMs) }
    }
}
