/*
 * Runs one update check; automatic checks stay silent, while manual ones emit a translated message
 * naming the failure or the offered version, or saying none is newer.
 */
package app.ghostly.core

import app.ghostly.i18n.tr
import kotlinx.coroutines.CancellationException

internal class UpdateCheckTask(
    private val controller: GhostlyController,
    private val manual: Boolean,
) {
    suspend fun run() {
        // Any exception thrown by check but a cancellation becomes a null offer; only a manual
        // check names it.
        val result = runCatching { controller.updater.check(manual) }.onFailure { if (it is CancellationException) throw it }
        val offer = result.getOrNull()
        // The check is silent unless started by hand; a manual check always reports its outcome:
        // the check failed, the latest version is installed or a newer one is available.
        if (manual) {
            val msg = result.exceptionOrNull()?.let {
                tr("Не удалось проверить обновления: {0}", it.message ?: it.javaClass.simpleName)
            } ?: offer?.let {
                tr("Вышла версия {0} — можно обновиться", it.version)
            } ?: tr("У тебя последняя версия ♡")
            controller._events.emit(msg)
        }
    }
}
