/*
 * Sorts servers whose profile id equals proxy.profileId first, because false orders before true; a
 * server without a profile matches only when profileId is null.
 */
package app.ghostly.core

import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.Server

import kotlin.comparisons.compareValues

internal class ProxyProfileComparator(
    private val controller: GhostlyController,
    private val proxy: ExtraProxy,
) : Comparator<Server> {
    override fun compare(a: Server, b: Server): Int = compareValues(
        controller.profileOf(a.id)?.id != proxy.profileId,
        controller.profileOf(b.id)?.id != proxy.profileId,
    )
}
