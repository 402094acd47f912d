/*
 * A single reusable key function that returns null for every item.
 */
package app.ghostly.ui.screens

/** Значение по умолчанию для `items(...)` в группах прокси: всегда `null`. */
object ProxyGroupItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
