/*
 * Fetches a Telegram link from the cabinet and toasts it only when non-null.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

internal suspend fun linkTelegram(controller: GhostlyController) {
    val url = controller.cabinet.linkTelegram()
    if (url != null) controller.toast(url)
}
