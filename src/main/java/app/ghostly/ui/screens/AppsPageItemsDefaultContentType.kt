/*
 * Content type function that returns null for every item, whatever its input.
 */
package app.ghostly.ui.screens

internal object AppsPageItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
