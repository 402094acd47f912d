/*
 * Holds the animation and expression state for a ghost figure, and plays short gestures on a
 * coroutine scope the caller supplies. A poke can start a right-arm wave through greet, shows a
 * random expression and plays a squish rebound, each in its own coroutine.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ghostly.ui.theme.Motion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Stable
class GhostRig {
    val squish = Animatable(0f)
    val waveR = Animatable(0f)
    val waveL = Animatable(0f)
    var expr by mutableStateOf(GhostExpr.NONE)
    var hover by mutableStateOf(false)
    var pressed by mutableStateOf(false)

    /**
     * Each arm springs to 1, waits holdMs, then eases back to 0 over 450 ms. The left arm moves
     * only when both is true.
     */
    fun greet(scope: CoroutineScope, both: Boolean, holdMs: Long) {
        scope.launch {
            waveR.animateTo(1f, spring(0.55f, 220f))
            delay(holdMs)
            waveR.animateTo(0f, tween(450, easing = Motion.ease))
        }
        if (both) scope.launch {
            waveL.animateTo(1f, spring(0.55f, 200f))
            delay(holdMs)
            waveL.animateTo(0f, tween(450, easing = Motion.ease))
        }
    }

    fun poke(scope: CoroutineScope, reduce: Boolean) {
        // When reduce is true, the wave is skipped.
        if (!reduce) greet(scope, both = false, holdMs = 900)
        expr = listOf(GhostExpr.GIGGLE, GhostExpr.WINK, GhostExpr.SURPRISED).random()
        scope.launch {
            // snapTo(1f) jumps to full squish at once, so the low-damping spring can bounce it
            // back to 0.
            squish.snapTo(1f)
            squish.animateTo(0f, spring(dampingRatio = 0.30f, stiffness = 300f))
        }
        // Resets the expression to NONE 900 ms later.
        scope.launch { delay(900); expr = GhostExpr.NONE }
    }
}
