/*
 * The hover cue: the root provides the sound through LocalHoverSound, and hoverSound plays it each
 * time the pointer enters the element.
 */
package app.ghostly.ui.components

import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput

/** Plays the hover cue; null (the default) plays nothing. */
val LocalHoverSound = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Plays [LocalHoverSound] when the pointer enters the element. */
fun Modifier.hoverSound(): Modifier = composed {
    val sound = LocalHoverSound.current
    if (sound == null) {
        Modifier
    } else {
        val handler = remember(sound) { HoverSoundHandler(sound) }
        Modifier.pointerInput(sound, handler)
    }
}
