/*
 * Snaps the value to 1, then lets a lightly damped, bouncy spring settle it back to 0.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun Animatable<Float, AnimationVector1D>.squishTap() {
    snapTo(1f)
    animateTo(0f, spring(dampingRatio = 0.3f, stiffness = 300f))
}
