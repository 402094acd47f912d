package app.ghostly.core.design

/** Design constants the UI reads: shadow strength and spread, and how long an outfit change replays. */
data class DesignTokens(
    val shadow: Float = 0.55f,
    val shadowSoft: Float = 0.35f,
    val outfitReplayMs: Int = 1200,
)
