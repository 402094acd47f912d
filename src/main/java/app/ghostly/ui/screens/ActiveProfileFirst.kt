package app.ghostly.ui.screens

import app.ghostly.core.model.Profile

/** Orders profiles so that the active one comes first. */
internal fun activeProfileFirst(profiles: List<Profile>, activeId: String?): List<Profile> =
    profiles.sortedByDescending { it.id == activeId }
