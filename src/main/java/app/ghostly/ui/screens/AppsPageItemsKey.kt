/*
 * Maps an index to the key of the entry at that index; the index must be within items.
 */
package app.ghostly.ui.screens

import app.ghostly.core.vpn.AppEntry

internal class AppsPageItemsKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
