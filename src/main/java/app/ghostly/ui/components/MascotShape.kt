package app.ghostly.ui.components

import androidx.compose.ui.graphics.Path

/**
 * Mascot outline: the body path plus the separate flame paths.
 */
class MascotShape(
    val body: Path,
    val flames: List<Path>,
)
