/*
 * Hands the cabinet over from the onboarding overlay to the forced cabinet page, pairing with
 * CabinetOpenCollector's not-onboarded branch.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OnboardingCabinet(
    private val onboarded: State<Boolean>,
    private val cabinetOverlay: MutableState<Boolean>,
    private val cabinetForced: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
) {
    // If the cabinet was opened mid-onboarding, move it to the forced cabinet page on the
    // Account tab once onboarding is done.
    fun run() {
        // Clearing the overlay makes later runs no-ops, so the Account tab is forced only once per
        // overlay opening.
        if (isOnboarded(onboarded) && isCabinetOverlay(cabinetOverlay)) {
            setCabinetOverlay(cabinetOverlay, false)
            setCabinetForced(cabinetForced, true)
            setTab(tab, Tab.ACCOUNT)
        }
    }
}
