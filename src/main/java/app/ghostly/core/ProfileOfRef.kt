/*
 * Function object that passes a string id to controller.profileOf, returning Profile or null.
 */
package app.ghostly.core

import app.ghostly.core.model.Profile

internal class ProfileOfRef(private val controller: GhostlyController) : (String) -> Profile? {
    override fun invoke(serverId: String) = controller.profileOf(serverId)
}
