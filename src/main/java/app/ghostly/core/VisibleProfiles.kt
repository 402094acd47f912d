/*
 * Keeps each profile's form that is visible for the core setting and drops profiles for which
 * visibleFor returns null.
 */
package app.ghostly.core

import app.ghostly.core.mihomo.visibleFor
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile

fun visibleProfiles(profiles: List<Profile>, settings: AppSettings): List<Profile> =
  profiles.mapNotNull { it.visibleFor(settings.core) }
