package app.ghostly.core

/** Time source for quality checks. */
val qualityClock: () -> Long = GhostlyController.Companion::now
