/*
 * Unless reduce is true, waits 24 ms per index i, then springs p to 1; otherwise p stays
 * untouched.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

private suspend fun kineticPulse(reduce: Boolean, i: Int, p: Animatable<Float, AnimationVector1D>) {
    if (!reduce) { delay(i * 24L); p.animateTo(1f, spring(0.55f, 320f)) }
}
