/*
 * Handles each open-cabinet signal by setting one of two flags, chosen by the controller's
 * onboarded value at the moment of emission.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import app.ghostly.core.GhostlyController
import kotlinx.coroutines.flow.FlowCollector

// Opens the cabinet page.
// Onboarded: route to the forced cabinet page + Account tab.
// Not yet onboarded: overlay it on top of the onboarding flow.
internal class CabinetOpenCollector(
    private val controller: GhostlyController,
    private val cabinetForced: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val cabinetOverlay: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The onboarded value is read per event, so the same signal routes differently before and
        // after onboarding completes.
        if (controller.onboarded.value) {
            setCabinetForced(cabinetForced, true)
            setTab(tab, Tab.ACCOUNT)
        } else {
            // OnboardingCabinet later moves this overlay flag to the forced page once onboarding
            // finishes.
            setCabinetOverlay(cabinetOverlay, true)
        }
    }
}
