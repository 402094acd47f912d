package app.ghostly.ui.stage

import androidx.compose.runtime.staticCompositionLocalOf

/** The stage the scene follows; null while no stage source runs. */
val LocalStage = staticCompositionLocalOf<StageState?> { null }
