/*
 * Runs one update check; automatic checks stay silent, while manual ones emit a translated message
 * either naming the offered version or saying none is newer.
 */
package app.ghostly.core

import app.ghostly.i18n.tr

internal class UpdateCheckTask(
    private val controller: GhostlyController,
    private val manual: Boolean,
) {
    suspend fun run() {
        // Any exception thrown by check becomes a null offer, handled like no update.
        val offer = runCatching { controller.updater.check(manual) }.getOrNull()
        // The check is silent unless started by hand; a manual check always reports its outcome:
        // either the latest version is installed or a newer one is available.
        if (manual) {
            val msg = offer?.let {
                tr("Вышла версия {0} — можно обновиться", it.version)
            } ?: tr("У тебя последняя версия ♡")
            controller._events.emit(msg)
        }
    }
}
