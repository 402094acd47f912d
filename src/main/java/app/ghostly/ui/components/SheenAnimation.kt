/*
 * Plays a single 760 ms sheen sweep from 0 to 1 when hovered and reduce is false.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

private suspend fun sheenAnimation(
    reduce: Boolean,
    progress: Animatable<Float, AnimationVector1D>,
    hovered: State<Boolean>,
) {
    if (hovered.value && !reduce) {
        // Snapping to 0 first makes every call restart the sweep from the beginning.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(760, easing = FastOutSlowInEasing))
    }
}
