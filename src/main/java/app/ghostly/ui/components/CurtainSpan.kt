package app.ghostly.ui.components

/** A curtain together with its start index and envelope samples. */
internal class CurtainSpan(
    val curtain: Curtain,
    val start: Int,
    val envelope: FloatArray,
)
