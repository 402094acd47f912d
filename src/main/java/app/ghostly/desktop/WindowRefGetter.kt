/*
 * Reads the shared window reference anew on every call, so callers see later updates.
 */
package app.ghostly.desktop

import java.awt.Window
import java.util.concurrent.atomic.AtomicReference

private class WindowRefGetter(
    private val ref: AtomicReference<Window?>,
) : () -> Window? {
    override fun invoke(): Window? = ref.get()
}
