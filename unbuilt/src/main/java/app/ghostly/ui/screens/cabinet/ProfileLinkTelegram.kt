/*
 * Profile-screen twin of linkTelegram: a null URL produces no toast.
 */
package app.ghostly.ui.screens.cabinet

import app.ghostly.core.GhostlyController

internal suspend fun profileLinkTelegram(controller: GhostlyController) {
    val url = controller.cabinet.linkTelegram()
    if (url != null) controller.toast(url)
}
