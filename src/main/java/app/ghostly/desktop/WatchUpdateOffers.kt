/*
 * Collects the updater's offer flow and suspends for as long as that collection runs.
 */
package app.ghostly.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import app.ghostly.core.GhostlyController
import kotlin.jvm.internal.Ref

/** Shows a tray notification once for each newly offered update version. */
internal suspend fun watchUpdateOffers(
    controller: GhostlyController,
    nativeTray: WindowsTray?,
    trayState: TrayState,
) {
    // Starts at null, so the first non-null version counts as new and is announced.
    val told = Ref.ObjectRef<String?>()
    controller.updater.offer.collect(UpdateOfferCollector(told, nativeTray, trayState))
}

/** A notice through whichever tray exists: the native Windows one, else the Compose tray. */
internal fun notify(nativeTray: WindowsTray?, trayState: TrayState, title: String, body: String) {
    if (nativeTray != null) nativeTray.notify(title, body)
    else trayState.sendNotification(Notification(title, body))
}
