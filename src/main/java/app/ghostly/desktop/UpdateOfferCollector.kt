/*
 * Collects update offers and shows a tray notification only when an offer's version differs from
 * the last one announced, storing that version in a holder shared with the caller.
 */
package app.ghostly.desktop

import androidx.compose.ui.window.TrayState
import app.ghostly.core.update.UpdateOffer
import app.ghostly.i18n.tr
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateOfferCollector(
    private val told: Ref.ObjectRef<String?>,
    private val nativeTray: WindowsTray?,
    private val trayState: TrayState,
) : FlowCollector<UpdateOffer?> {
    override suspend fun emit(value: UpdateOffer?) {
        val offer = value
        // Null offers are skipped and leave the stored version as it was, so the same version
        // arriving again after a null is not announced twice.
        if (offer != null && offer.version != told.element) {
            told.element = offer.version
            notify(
                nativeTray, trayState,
                tr("Вышла Ghostly {0}", offer.version),
                tr("Открой Ghostly и нажми «Обновить» — установится само, настройки сохранятся."),
            )
        }
    }
}
