package app.ghostly.ui.components

/** Status tone. */
enum class Tone { NEUTRAL, ACCENT, OK, WARN, BAD }
