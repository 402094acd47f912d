package app.ghostly.ui.components

// Fixed framing of the sky: horizon height, yaw and zoom.
internal class SkyAnchor(
    val horizon: Float,
    val yaw: Float,
    val zoom: Float,
)
