/*
 * Collects the updater's offer flow and suspends for as long as that collection runs.
 */
package app.ghostly.desktop

import androidx.compose.ui.window.TrayState
import app.ghostly.core.GhostlyController
import kotlin.jvm.internal.Ref

/** Shows a tray notification once for each newly offered update version. */
private suspend fun watchUpdateOffers(
    controller: GhostlyController,
    nativeTray: WindowsTray?,
    trayState: TrayState,
) {
    // Starts at null, so the first non-null version counts as new and is announced.
    val told = Ref.ObjectRef<String?>()
    controller.updater.offer.collect(UpdateOfferCollector(told, nativeTray, trayState))
}
