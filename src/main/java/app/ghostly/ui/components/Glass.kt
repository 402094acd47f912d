/*
 * Builds the glassy card look for the UI as composable Modifier extensions, plus a GlassCard and a
 * Hairline that use them. GlassCard chains one MutableInteractionSource through pressScale, plate,
 * spotlight and the click or hover modifier, so a single hover or press drives the scale, the
 * border light and the sound together. Shadows are drawn by outsideShadow with the card's outline
 * cut out, so they only show around a translucent fill. The animated extras (appear, sheen,
 * orbitBorder, pageFade) keep layout unchanged by working through graphics layers or drawing after
 * the content, and several switch to short tweens or fixed states when LocalReduceMotion is set.
 */
package app.ghostly.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import app.ghostly.ui.stage.LocalStage
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.LocalReduceMotion
import app.ghostly.ui.theme.Motion

import kotlin.math.abs

// "Plates": card surfaces with 1px gradient borders, soft drop
// shadows, an audio-keyed top tint and a cursor spotlight.

private val PLATE_EDGE_GREY = Color(0x12FFFFFF)
private val PLATE_EDGE_LIT = Color(0x26C8B4FF)

/**
 * The universal card surface: a [Modifier.plate] with padding,
 * content and optional hover/press interactions.
 * [onClick] makes the whole card a hand-cursor button with a
 * slight press/hover scale; [glow] adds a resting tinted bloom.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(Radius.card),
    padding: Dp = 18.dp,
    strong: Boolean = false,
    glow: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Ghost.colors
    val interaction = remember { MutableInteractionSource() }
    // Read from the same source that the clickable or hoverable at the end of the chain feeds, so
    // the border light and any press scale react to the same pointer.
    val hovered by interaction.collectIsHoveredAsState()
    // Hover lights the plate's border toward the accent.
    val lit by animateFloatAsState(
        if (hovered) 1f else 0f,
        animationSpec = Motion.quick(260),
    )

    // Order matters: pressScale comes first, so its graphicsLayer scales the shadow, plate and
    // overlays too; softShadow comes before plate's clip, so the shadow is not clipped away.
    val m = modifier
        .then(
            if (onClick != null)
                Modifier.pressScale(interaction, pressed = 0.98f, hover = 1.006f)
            else
                Modifier,
        )
        // Soft drop shadow on every card, a bit heavier for strong ones.
        .softShadow(shape, if (strong) 0.9f else 0.7f)
        .plate(shape, strong = strong, lit = { lit })
        .then(
            if (glow != null)
                Modifier.background(
                    Brush.radialGradient(
                        listOf(glow.copy(alpha = 0.13f), Color.Transparent),
                    ),
                )
            else
                Modifier,
        )
        // Audio-keyed breath: an accent tint over the top half that
        // follows the beat and fades as the mood rises.
        .let { base ->
            LocalStage.current?.let { stage ->
                base.drawWithContent {
                    drawContent()
                    // Beat scaled down by mood, e.g. beat 1 and mood 0 give 0.35, while mood 1
                    // gives 0.35 × 0.4 = 0.14; at i = 0.35 the tint at the top edge has alpha 0.22
                    // × 0.35 ≈ 0.077.
                    val i = (stage.currentAudio.beat * 0.35f * (1f - stage.currentAudio.mood * 0.6f))
                    // Skips the gradient when the tint would be too faint to see.
                    if (i > 0.02f) {
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    c.accent.copy(alpha = 0.22f * i),
                                    Color.Transparent,
                                ),
                                endY = size.height * 0.5f,
                            ),
                        )
                    }
                }
            } ?: base
        }
        .spotlight(c.accent)
        .then(
            if (onClick != null) {
                // Clickable gets indication = null because pressScale already gives the press
                // feedback, and it shares the interaction source so pressScale sees its presses.
                Modifier.hoverSound().clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onClick,
                )
            } else {
                // Without a click handler the card still reports hover, so the border lights up
                // for display-only cards.
                Modifier.hoverable(interaction)
            },
        )

    // Padding is added after the whole surface chain, so the fill, border and overlays cover the
    // padded area and only the content is inset.
    Column(modifier = m.padding(padding), content = content)
}

/**
 * The shared card surface: clip + plate fill + 1px border, the base
 * for [GlassCard] and anything card-shaped.
 *
 * The fill is the theme's plate colour (a touch more opaque when
 * [strong]) with an accent tint at the top scaled by the theme's
 * `lit` level. The border is a 1px [Brush.verticalGradient]; [lit]
 * shifts its top toward the accent and brightens the bottom.
 */
fun Modifier.plate(
    shape: Shape,
    strong: Boolean = false,
    lit: () -> Float = { 0f },
): Modifier = composed {
    val c = Ghost.colors
    // Strong plates gain 0.05 alpha, capped at 1; e.g. 0.97 becomes 1.02, then 1.
    val fill = if (strong) c.plate.copy(alpha = (c.plate.alpha + 0.05f).coerceAtMost(1f)) else c.plate
    // The theme's lit level drives the top tint, separately from the hover-driven lit parameter,
    // which only shapes the border.
    val e = c.lit
    clip(shape)
        .drawBehind {
            drawRect(fill)
            // Below 0.01 the tint would not show, so the second rect is skipped; at e = 1 the
            // accent starts at alpha 0.045 and fades out over the top 90dp.
            if (e > 0.01f) {
                drawRect(
                    Brush.verticalGradient(
                        listOf(c.accent.copy(alpha = 0.045f * e), Color.Transparent),
                        endY = 90.dp.toPx(),
                    ),
                )
            }
        }
        .border(
            1.dp,
            Brush.verticalGradient(
                listOf(
                    lerp(Color.White.copy(alpha = 0.06f), c.accent.copy(alpha = 0.5f), lit()),
                    Color.White.copy(alpha = 0.06f + 0.03f * lit()),
                ),
            ),
            shape,
        )
}

/**
 * A diffused drop shadow tinted with [color]. [weight] scales its
 * opacity; zero or less draws nothing.
 */
fun Modifier.glowShadow(shape: Shape, color: Color, weight: Float = 1f): Modifier =
    if (weight <= 0f) this
    else outsideShadow(shape) {
        // Alpha scales linearly with weight, e.g. weight 0.5 gives 0.21; the 5dp offset pushes the
        // glow below the shape.
        Shadow(
            radius = 17.dp,
            color = color.copy(alpha = 0.42f * weight),
            offset = DpOffset(0.dp, 5.dp),
        )
    }

/**
 * Scale to [pressed] while pressed and [hover] while hovered, with
 * the bouncy spring and the hand cursor. Scale is a pure visual
 * transform, so neighbours never reflow.
 */
fun Modifier.pressScale(
    interaction: MutableInteractionSource,
    pressed: Float = 0.94f,
    hover: Float = 1.04f,
): Modifier = composed {
    val isPressed by interaction.collectIsPressedAsState()
    val isHovered by interaction.collectIsHoveredAsState()
    val scale by animateFloatAsState(
        targetValue = when {
            // Pressed is checked first, so a hovered card that is being pressed shrinks rather
            // than grows.
            isPressed -> pressed
            isHovered -> hover
            else -> 1f
        },
        animationSpec = Motion.bouncy(),
    )
    // Scale lives in a graphicsLayer, so it changes only drawing and hit testing, never the
    // measured size.
    Modifier
        .pointerHoverIcon(PointerIcon.Hand)
        .graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * Cursor spotlight: a soft radial glow in [color] follows the
 * pointer over the content, fading in on enter and out on exit.
 */
fun Modifier.spotlight(color: Color, radius: Dp = 240.dp): Modifier = composed {
    // Pointer position in local pixels; only Move events update it, so until the first Move it
    // stays Offset.Zero or its last value.
    var pos by remember { mutableStateOf(Offset.Zero) }
    var inside by remember { mutableStateOf(false) }
    val a by animateFloatAsState(
        if (inside) 1f else 0f,
        animationSpec = tween(if (inside) 220 else 520),
    )
    // Tracks whether the pointer is over the card and where.
    val handler: PointerInputEventHandler = remember {
        // Remembered once, together with pointerInput(Unit), so the loop survives recompositions
        // instead of restarting.
        PointerInputEventHandler {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees events before children handle them, and nothing is
                    // consumed, so clicks and hovers inside the card still work.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    for (ch in event.changes) {
                        when (event.type) {
                            PointerEventType.Enter -> inside = true
                            PointerEventType.Exit -> inside = false
                            PointerEventType.Move -> pos = ch.position
                            else -> {}
                        }
                    }
                }
            }
        }
    }
    Modifier
        .pointerInput(Unit, handler)
        .drawWithContent {
            drawContent()
            // Skips drawing once the fade is nearly out; fading in takes 220ms and fading out
            // 520ms.
            if (a > 0.01f) {
                // The brush radius equals the circle radius, so the gradient reaches transparent
                // exactly at the circle's edge.
                val r = radius.toPx()
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(color.copy(alpha = 0.13f * a), Color.Transparent),
                        center = pos,
                        radius = r,
                    ),
                    radius = r,
                    center = pos,
                )
            }
        }
}

/**
 * Staggered entry by [index]: the surface scales 0.96→1 and rises
 * 18dp once shown.
 */
fun Modifier.appear(
    index: Int,
    step: Long = 35,
    enabled: Boolean = true,
): Modifier = composed {
    // Disabled means no delay and no transform at all.
    if (!enabled) return@composed this
    val reduce = LocalReduceMotion.current
    val shown = remember { mutableStateOf(false) }
    // Runs once when the modifier enters composition; e.g. index 4 with step 35 waits 140ms, which
    // gives the stagger. The wait stops growing after 14 items.
    LaunchedEffect(Unit) { appearDelay(index, step, shown) }
    // Motion-limited, a short tween replaces the spring.
    val t by animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = if (reduce) tween(200) else Motion.bouncy(),
    )
    graphicsLayer {
        // At t = 0 the surface sits 18dp lower at scale 0.96; at t = 1 it is in place at scale 1.
        translationY = (1f - t) * 18.dp.toPx()
        val s = 0.96f + 0.04f * t
        scaleX = s
        scaleY = s
    }
}

/**
 * A one-shot specular sheen that sweeps a card on hover-in. It
 * paints above the content ([drawWithContent] after content), so it
 * is strictly additive and never re-seats a layout.
 *
 * The progress runs 0 (band off-left) → 1 (band off-right) and
 * rests at 1, where nothing is drawn.
 */
fun Modifier.sheen(
    interaction: MutableInteractionSource,
    color: Color = Color.White,
    strength: Float = 0.26f,
): Modifier = composed {
    val hover by interaction.collectIsHoveredAsState()
    val reduce = LocalReduceMotion.current
    // Starts at 1, the resting value, so nothing is drawn until the first hover-in.
    val p = remember { Animatable(1f) }
    // Keyed on hover, so each change restarts the effect; only a hover-in starts a sweep.
    LaunchedEffect(hover) {
        if (hover) {
            // Snapping to 0 restarts the sweep from off-left on every hover-in.
            p.snapTo(0f)
            if (reduce) p.animateTo(1f, tween(90, easing = FastOutSlowInEasing))
            else p.animateTo(1f, Motion.quick(480))
        } else {
            // A hover-out cancels a sweep under way; it runs on to rest instead of staying frozen.
            p.animateTo(1f, if (reduce) tween(90, easing = FastOutSlowInEasing) else Motion.quick(240))
        }
    }
    Modifier.drawWithContent {
        drawContent()
        val f = p.value
        // At rest the band is fully past the right edge, so drawing is skipped.
        if (f >= 0.999f) return@drawWithContent
        val bw = size.width * 0.32f
        // The centre moves from -bw to width + bw; e.g. width 100 gives bw 32 and cx going from
        // -32 to 132, so the band is never cut off at either end.
        val cx = -bw + (size.width + bw * 2) * f
        drawRect(
            Brush.linearGradient(
                listOf(
                    Color.Transparent,
                    color.copy(alpha = strength),
                    Color.Transparent,
                ),
                start = Offset(cx - bw, 0f),
                end = Offset(cx + bw, size.height),
            ),
        )
    }
}

/**
 * A bright arc that travels the rounded border while [active]; with
 * reduced motion it rests at a fixed spot. Fades in and out over
 * 450ms.
 */
fun Modifier.orbitBorder(
    active: Boolean,
    color: Color,
    corner: Dp,
    width: Dp = 1.5.dp,
): Modifier = composed {
    val a by animateFloatAsState(
        if (active) 1f else 0f,
        animationSpec = tween(450),
    )
    val reduce = LocalReduceMotion.current
    // One revolution every 3.4s at a steady speed.
    val drive = if (active && !reduce) {
        // A steady 0→1 value, used as the arc head's position as a fraction of one turn of the
        // sweep gradient.
        ambientFloat(0f, 1f, 3400, LinearEasing)
    } else {
        null
    }
    // Without a drive, whether inactive or under reduced motion, the head rests at 0.125 of a
    // turn.
    val wander = drive?.value ?: 0.125f
    drawWithContent {
        drawContent()
        if (a > 0.01f) {
            // 36 segments give 37 stops spaced 1/36 ≈ 0.028 apart, fine enough for a smooth
            // 0.17-wide falloff.
            val n = 36
            val stops = Array(n + 1) { k ->
                val f = k.toFloat() / n
                // Linear fall-off around the head, wrapped across the
                // seam, so the arc glows with length instead of a cut.
                val d = abs(f - wander).let { minOf(it, 1f - it) }
                // Alpha falls linearly to zero at distance 0.17 from the head; e.g. wander 0.95
                // and f 0.05 give a wrapped distance of 0.1 and alpha a × 0.41.
                f to color.copy(alpha = a * (1f - d / 0.17f).coerceIn(0f, 1f))
            }
            val sw = width.toPx()
            val brush = Brush.sweepGradient(
                *stops,
                center = center,
            )
            // The stroke is centred on its path, so insetting the rect and radius by half the
            // width keeps the outer edge on the shape; e.g. corner 16dp and width 1.5dp give
            // 15.25dp.
            val r = corner.toPx() - sw / 2f
            drawRoundRect(
                brush = brush,
                topLeft = Offset(sw / 2f, sw / 2f),
                size = Size(size.width - sw, size.height - sw),
                cornerRadius = CornerRadius(r),
                style = Stroke(sw),
            )
        }
    }
}

/** A filled line in the theme's line colour; the caller sizes it. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // fillMaxSize fills whatever bounds the caller's modifier gives it, which is why the caller
    // sets the size.
    Box(modifier.fillMaxSize().background(Ghost.colors.line))
}

/**
 * A soft dark drop shadow drawn outside [shape], mirroring
 * [glowShadow]; [weight] scales its opacity.
 */
fun Modifier.softShadow(shape: Shape, weight: Float = 1f): Modifier =
    outsideShadow(shape) {
        // Strength and spread come from the shared shadow look.
        val w = weight * ShadowLook.strength.coerceAtMost(1.2f)
        // Spread grows radius and offset with caps: spread 1 gives 11dp and 3dp, spread 3 gives
        // 23dp and 7dp instead of 33dp and 9dp.
        val s = ShadowLook.spread
        Shadow(
            radius = (11f * s).coerceAtMost(23f).dp,
            color = Color(0xFF030207).copy(alpha = 0.5f * w),
            offset = androidx.compose.ui.unit.DpOffset(
                0.dp,
                (3f * s).coerceAtMost(7f).dp,
            ),
        )
    }

/**
 * Draws [shadow] behind the content with the [shape]'s own outline
 * cut out, so the shadow only shows outside the shape. A nearly
 * transparent shadow draws nothing.
 */
private fun Modifier.outsideShadow(
    shape: Shape,
    shadow: () -> Shadow,
): Modifier = drawWithCache {
    // The lambda runs inside the cache block, so it is evaluated again only when the cache is
    // rebuilt, such as on a size change.
    val resolved = shadow()
    // A nearly transparent shadow skips building the outline and painter and draws nothing.
    if (resolved.color.alpha <= 0.001f) {
        return@drawWithCache onDrawBehind { }
    }
    // The outline is built at the current size and layout direction, so it always matches the
    // shape.
    val plate = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache)) }
    val painter = obtainShadowContext()
        .createDropShadowPainter(shape, resolved)
    onDrawBehind {
        // Difference clipping removes the shape's interior, so a translucent plate fill does not
        // show shadow through it.
        clipPath(plate, ClipOp.Difference) { with(painter) { draw(size) } }
    }
}

/**
 * Opacity fade for content inside an AnimatedVisibility: fades in
 * over [inMs] and out over [outMs].
 */
@Composable
fun Modifier.pageFade(
    scope: AnimatedVisibilityScope,
    inMs: Int,
    outMs: Int,
): Modifier {
    // The child animation follows the AnimatedVisibility transition: state Visible maps to 1, any
    // other state to 0, and the target state picks inMs for entering and outMs for leaving.
    val alpha by scope.transition.animateFloat(
        transitionSpec = {
            if (targetState == EnterExitState.Visible) {
                tween(inMs)
            } else {
                tween(outMs)
            }
        },
        label = "pageFade",
    ) { state ->
        if (state == EnterExitState.Visible) 1f else 0f
    }
    // ModulateAlpha applies the alpha to each drawing command without
    // an offscreen layer.
    return graphicsLayer {
        this.alpha = alpha
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }
}
