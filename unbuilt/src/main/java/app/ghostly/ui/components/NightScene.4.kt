/*
 * Renders a full-screen night backdrop: an animated Canvas sits behind the caller's content. It
 * turns the orb state, the rig's hover and press flags and the stage's current track into animated
 * floats, and writes the page and the energy state into the shared NightState. A song change
 * briefly hides the outfit. A page change sets the camera heading and restarts the StepClock.
 * Paths, graphics layers and cache arrays are remembered once, so they are reused across
 * recompositions instead of being reallocated.
 */
package app.ghostly.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import app.ghostly.ui.stage.LocalStage
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.LocalDesign
import app.ghostly.ui.theme.LocalReduceMotion
import app.ghostly.ui.theme.LocalSnow
import app.ghostly.ui.theme.Motion
import kotlinx.coroutines.delay

/**
 * Solid fill painted on the Box beneath the Canvas, so it shows wherever the Canvas leaves pixels
 * uncovered.
 */
private val OFF_WATER_BOTTOM = Color(0xFF040406)

/** Full-screen night backdrop: the scene is drawn on a Canvas behind [content]. */
@Composable
fun NightScene(
    night: NightState,
    orb: OrbState,
    page: Any,
    modifier: Modifier = Modifier,
    blood: Float = 0f,
    content: @Composable BoxScope.() -> Unit,
) {
    val c = Ghost.colors
    val reduce = LocalReduceMotion.current
    val design = LocalDesign.current
    val snowAmount = LocalSnow.current
    val crystal = remember { snowCrystal(96) }
    val stage = LocalStage.current
    val time = LocalAmbientTime.current
    val palette = remember(c.accent) { NightPalette(c.accent) }
    val rig = night.rig
    val scope = rememberCoroutineScope()
    // SideEffect runs only after a composition commits, so night.page never holds a page from a
    // composition that was discarded.
    SideEffect { night.page = page }

    val connected = orb == OrbState.CONNECTED
    // Energy rises over 2000 ms but falls over 1300 ms, so losing the connection dims faster than
    // connecting brightens.
    val energy = animateFloatAsState(
        targetValue = if (connected) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (connected) 2000 else 1300,
            easing = Motion.easeInOut,
        ),
    )
    // The State object is handed over, not its value, so whoever reads night.energySource sees the
    // live animated number without this composable recomposing.
    night.energySource = energy
    val busy = animateFloatAsState(
        targetValue = if (orb == OrbState.CONNECTING) 1f else 0f,
        animationSpec = Motion.quick(500),
    )
    val err = animateFloatAsState(
        targetValue = if (orb == OrbState.ERROR) 1f else 0f,
        animationSpec = Motion.quick(500),
    )
    val hoverA = animateFloatAsState(
        targetValue = if (rig.hover) 1f else 0f,
        animationSpec = Motion.quick(300),
    )
    val press = animateFloatAsState(
        targetValue = if (rig.pressed) 0.93f else 1f,
        animationSpec = Motion.bouncy(),
    )
    // Restarts whenever hover flips, but greets only on the flip to true, and never when reduced
    // motion is on.
    LaunchedEffect(rig.hover) {
        if (rig.hover && !reduce) rig.greet(scope, false, 1200L)
    }
    LaunchedEffect(orb) {
        if (connected && !reduce) rig.greet(scope, true, 1600L)
    }

    // Both derived states are rebuilt when the stage changes. The song key is "artist|title", and
    // it is empty when there is no stage or track.
    val musicOn by remember(stage) { derivedStateOf { stage?.track?.value?.playing ?: false } }
    val song by remember(stage) { derivedStateOf { stage?.track?.value?.let { "${it.artist}|${it.title}" } ?: "" } }
    // Zero disables the outfit hide below, because the check needs replayMs > 0.
    val replayMs = if (reduce) 0 else design.outfitReplayMs
    var outfitOff by remember { mutableStateOf(false) }
    var lastSong by remember { mutableStateOf<String?>(null) }
    // A song change while music plays hides the outfit for replayMs.
    LaunchedEffect(song) {
        val prev = lastSong
        lastSong = song
        // The first run has no previous song, and empty keys mean no track, so neither triggers a
        // hide. Example: "A|x" changing to "A|y" while playing, with replayMs 400, hides the
        // outfit for 400 ms.
        if (prev != null && prev.isNotEmpty() && song.isNotEmpty() && prev != song && replayMs > 0 && musicOn) {
            try {
                outfitOff = true
                delay(replayMs.toLong())
            } finally {
                outfitOff = false
            }
        }
    }

    // Hiding uses a fast 220 ms tween, while reappearing or music starting uses the spring.
    val showtime = animateFloatAsState(
        targetValue = if (musicOn && !outfitOff) 1f else 0f,
        animationSpec = if (outfitOff) tween(220, easing = Motion.ease) else spring(0.5f, 90f),
    )

    val cam = remember { Camera() }
    val move = remember { StepClock(1f) }
    // Starts equal to the page, so the first effect run sees no change of order and the heading is
    // forward.
    var lastPage by remember { mutableStateOf<Any?>(page) }
    LaunchedEffect(page) {
        val last = lastPage
        lastPage = page
        // Travel backwards when both pages are enum entries and the new one comes first.
        cam.heading = if (page is Enum<*> && last is Enum<*> && page.ordinal < last.ordinal) -1f else 1f
        // Without a ghost only the heading is updated, and no travel animation runs.
        if (cam.ghost == null) return@LaunchedEffect
        withFrameNanos {} // wait one frame before moving
        // The clock is reset to 0 and then run for 950 ms, or 220 ms under reduced motion.
        move.set(0f)
        cam.pending = false
        move.run(if (reduce) 220 else 950)
    }
    var origin by remember { mutableStateOf(Offset.Zero) }
    val auroraBuf = remember { AuroraBuffer() }
    val auroraLayer = rememberGraphicsLayer()
    val auroraReflection = rememberGraphicsLayer()
    val inkLayer = rememberGraphicsLayer()
    val inkReflection = rememberGraphicsLayer()
    // Plain arrays rather than snapshot state: writing to them during drawing never triggers
    // recomposition.
    val reflectCache = remember { longArrayOf(Long.MIN_VALUE, Long.MIN_VALUE) }
    val isles = remember { arrayOf(Path(), Path(), Path(), Path()) }
    val skyClock = remember { longArrayOf(Long.MIN_VALUE, Long.MIN_VALUE) }
    val birdPath = remember { Path() }
    val crescent = remember { Path() }
    Box(
        modifier
            .fillMaxSize()
            .background(OFF_WATER_BOTTOM)
            .onGloballyPositioned { origin = it.positionInRoot() }
            .pointerInput(Unit) {
                awaitPointerEventScope { }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { },
        ) { }
        // Composed after the Canvas, so the content draws on top of the scene.
        content()
    }
}
