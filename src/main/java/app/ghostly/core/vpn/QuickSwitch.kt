/*
 * Filters the ordered list down to favorites, then steps one past the current entry's position.
 */
package app.ghostly.core.vpn

/**
 * Quick Switch: from the stable ordering, pick the next favorite after the current one, wrapping
 * around. Returns null for "no switch" (empty pool or nowhere to go). Pure, so it is trivially
 * testable.
 */
object QuickSwitch {
    fun next(
        order: List<String>,
        favorites: Set<String>,
        current: String?,
    ): String? {
        val favs = order.filter { it in favorites }
        if (favs.isEmpty()) return null
        val at = favs.indexOf(current)
        // A null or non-favorite current gives index -1, so the first favorite is picked; with
        // [a,b,c] and current c, (2+1)%3 wraps around to a.
        val next = favs[(at + 1) % favs.size]
        // Single favorite pointing to itself → nowhere to go.
        return if (next != current) next else null
    }
}
