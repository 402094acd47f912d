package app.ghostly.ui.components

/** Sky position of the sun and moon with daylight blend factors. */
class DayLight(
    /** Solar altitude. */
    val sunAlt: Float,
    /** Position along the sun's path. */
    val sunPath: Float,
    /** Lunar altitude. */
    val moonAlt: Float,
    /** Position along the moon's path. */
    val moonPath: Float,
    val day: Float,
    val golden: Float,
    val morning: Float,
)
