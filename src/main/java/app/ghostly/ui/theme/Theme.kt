/*
 * Builds the app's Compose theme and the composition locals that carry its values down the tree.
 * GhostTheme derives a second accent from the given one, builds a dark Material colour scheme and
 * an Onest-based Typography, then provides the ghost palette, the reduce-motion flag, the content
 * colour and a default text style to everything inside it. LocalDesign and LocalSnow are declared
 * here but GhostTheme does not provide them, so readers get their defaults unless some caller
 * provides them. Motion and GhostShapes are shared constants that need no setup.
 */
package app.ghostly.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ghostly.core.design.DesignTokens
import app.ghostly.resources.Res
import app.ghostly.resources.onest_bold
import app.ghostly.resources.onest_extrabold
import app.ghostly.resources.onest_medium
import app.ghostly.resources.onest_regular
import app.ghostly.resources.onest_semibold
import org.jetbrains.compose.resources.Font

/**
 * The default is a plain GhostColors(); GhostTheme replaces it with the accent-based palette.
 * Being static, a new value recomposes everything under the provider instead of only the readers.
 */
val LocalGhostColors = staticCompositionLocalOf { GhostColors() }

/** True when animations should be cut short. */
val LocalReduceMotion = compositionLocalOf { false }

/**
 * GhostTheme never provides this, so readers under it get a default DesignTokens().
 */
val LocalDesign = staticCompositionLocalOf { DesignTokens() }

/** How much snow falls in the scene, 0..1. */
val LocalSnow = compositionLocalOf { 0f }

/** The app's easing curves and animation specs. */
object Motion {
    val ease: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val easeInOut: Easing = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

    /**
     * The default duration is 220 ms; every call builds a new TweenSpec with the ease curve.
     */
    fun <T> quick(ms: Int = 220): TweenSpec<T> = tween(ms, easing = ease)

    /**
     * A damping ratio below 1 lets the value overshoot and settle back, which gives the bounce.
     */
    fun <T> bouncy(): SpringSpec<T> = spring(dampingRatio = 0.62f, stiffness = 380f)
}

/**
 * Three fixed corner radii, 10, 16 and 24 dp.
 */
object GhostShapes {
    val small = RoundedCornerShape(10.dp)
    val medium = RoundedCornerShape(16.dp)
    val large = RoundedCornerShape(24.dp)
}

/** The Onest family from the bundled fonts. */
@Composable
fun onest(): FontFamily = FontFamily(
    Font(Res.font.onest_regular, FontWeight.Normal),
    Font(Res.font.onest_medium, FontWeight.Medium),
    Font(Res.font.onest_semibold, FontWeight.SemiBold),
    Font(Res.font.onest_bold, FontWeight.Bold),
    Font(Res.font.onest_extrabold, FontWeight.ExtraBold),
)

/** The app theme: the ghost palette with [accent], dark Material colours and the Onest type. */
@Composable
fun GhostTheme(accent: Color, reduceMotion: Boolean = false, content: @Composable () -> Unit) {
    // accent2 scales red by 0.74 and green by 0.66 and leaves blue and alpha as they are; for
    // example red 1.0, green 0.5, blue 0.8 gives red 0.74, green 0.33, blue 0.8.
    val colors = GhostColors(accent = accent, accent2 = accent.copy(red = accent.red * 0.74f, green = accent.green * 0.66f))
    val family = onest()
    val base = Typography()
    // Only these ten Material styles get the Onest family; the other styles keep the default
    // family from Typography().
    val type = Typography(
        displayLarge = base.displayLarge.copy(fontFamily = family),
        headlineMedium = base.headlineMedium.copy(fontFamily = family),
        titleLarge = base.titleLarge.copy(fontFamily = family),
        titleMedium = base.titleMedium.copy(fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontFamily = family),
        bodyMedium = base.bodyMedium.copy(fontFamily = family),
        bodySmall = base.bodySmall.copy(fontFamily = family),
        labelLarge = base.labelLarge.copy(fontFamily = family),
        labelMedium = base.labelMedium.copy(fontFamily = family),
        labelSmall = base.labelSmall.copy(fontFamily = family),
    )
    // Roles not named here keep their darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colors.accent, onPrimary = colors.accentInk, background = colors.bg,
            surface = colors.surface1, onSurface = colors.ink, onBackground = colors.ink, error = colors.bad,
        ),
        typography = type,
    ) {
        // These are provided inside MaterialTheme, so they sit below its own values; text with no
        // explicit style or colour comes out in Onest and the ink colour.
        CompositionLocalProvider(
            LocalGhostColors provides colors,
            LocalReduceMotion provides reduceMotion,
            androidx.compose.material3.LocalContentColor provides colors.ink,
            androidx.compose.material3.LocalTextStyle provides TextStyle(fontFamily = family, color = colors.ink),
            content = content,
        )
    }
}
