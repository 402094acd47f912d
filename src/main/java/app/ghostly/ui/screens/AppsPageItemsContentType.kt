/*
 * Maps an index to the content type of the entry there; an out-of-range index throws.
 */
package app.ghostly.ui.screens

import app.ghostly.core.vpn.AppEntry

internal class AppsPageItemsContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
