/*
 * Immutable multi-select state: click computes the next state from the visible order, and retain
 * drops ids that are no longer shown.
 */
package app.ghostly.ui.screens

/**
 * Состояние множественного выбора карточек прокси: выбранные id и якорь для выбора диапазоном.
 */
internal data class ProxySelection(
    val ids: Set<String> = emptySet(),
    val anchor: String? = null,
) {
    /**
     * Acting on a selected card targets the whole selection, while an unselected card acts alone.
     */
    fun serverTargets(id: String): Set<String> =
        if (id in ids) ids else setOf(id)

    fun click(
        id: String,
        order: List<String>,
        toggle: Boolean,
        range: Boolean,
    ): ProxySelection {
        // An id missing from order leaves the state unchanged.
        val clicked = order.indexOf(id).takeIf { it >= 0 } ?: return this
        val anchorIndex = anchor?.let(order::indexOf)?.takeIf { it >= 0 }
        // For example, with order a,b,c,d and anchor b, a Shift-click on d gives b,c,d, and the
        // anchor stays b so later ranges pivot from it.
        if (range && anchorIndex != null) {
            val range = order
                .subList(minOf(anchorIndex, clicked), maxOf(anchorIndex, clicked) + 1)
                .toSet()
            return copy(ids = if (toggle) ids + range else range)
        }
        val next = when {
            !toggle -> setOf(id)
            id in ids -> ids - id
            else -> ids + id
        }
        return ProxySelection(ids = next, anchor = id)
    }

    fun retain(order: List<String>): ProxySelection {
        val visible = order.toSet()
        return copy(
            ids = ids intersect visible,
            anchor = anchor?.takeIf { it in visible },
        )
    }
}
