/*
 * Kept out of the build: Extracted handlers of another shape that nothing calls: the bottom-sheet
 * column, plan/promo, renew mode, day, traffic and device-count handlers. They call setters and a
 * promo check that exist nowhere (planPickerLambda4/6/7/13/19, planPickerPromoCheck,
 * renewSheetLambda4, extendDaysLambda3/6, gbSheetLambda8/12/15, moreDevicesSheetLambda7/10) and
 * use state types the sheets don't have.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.Plan
import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the cabinet bottom sheet: a scrollable column padded for the keyboard
// and the system navigation bar, hosting the sheet's body.
@Composable
private fun ColumnScope.cabinetSheetHostLambda2(
    body: @Composable (ColumnScope.() -> Unit),
) {
    // The paddings come after verticalScroll, so they pad the scrolled content: the keyboard inset
    // adds scrollable space below the body, and the last fields can be scrolled above the
    // keyboard.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .navigationBarsPadding()
            .padding(start = 20.dp, end = 20.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = body,
    )
}

// ===== Plan picker =====

// Picking a plan resets the promo quote and the last outcome.
private fun planPickerLambda21(controller: GhostlyController, p: Plan, pickedDelegate: MutableState<Plan?>, quoteDelegate: MutableState<Pair<Int, String>?>, outcomeDelegate: MutableState<Outcome?>) {
    controller.haptic(Haptic.TICK)
    // The plan is updated first, then the quote and the outcome are cleared, so no promo price or
    // result from the previous plan stays on screen.
    planPickerLambda4(pickedDelegate, p); planPickerLambda13(quoteDelegate, null); planPickerLambda19(outcomeDelegate, null)
}

// Promo codes are upper-cased and capped at 32 characters.
private fun planPickerLambda24(promoDelegate: MutableState<String>, quoteDelegate: MutableState<Pair<Int, String>?>, it: String) {
    // The code is upper-cased before truncating because upper-casing can change a string's length,
    // so the 32-character cap still holds afterwards. For example, a 40-character input keeps only
    // its first 32 characters.
    planPickerLambda7(promoDelegate, it.uppercase().take(32))
    // Any quote belonged to the previous code text, so it is dropped on every edit.
    planPickerLambda13(quoteDelegate, null)
}

private fun planPickerLaunch24(scope: CoroutineScope, promoDelegate: MutableState<String>, controller: GhostlyController, sub: CabinetSub, base: Int, pickedDelegate: MutableState<Plan?>, quoteDelegate: MutableState<Pair<Int, String>?>) {
    // An empty or whitespace-only code returns before any coroutine is launched.
    if (planPickerLambda6(promoDelegate).isBlank()) return
    // The check runs in the caller's scope, so cancelling that scope also cancels a check that is
    // still running.
    scope.launch { planPickerPromoCheck(controller, sub, base, pickedDelegate, promoDelegate, quoteDelegate) }
}

// ===== Renew sheet =====

private fun renewSheetLambda5(modeDelegate: MutableIntState, mode: Int) = renewSheetLambda4(modeDelegate, mode)

// ===== Extend by days =====

private fun extendDaysLambda7(daysDelegate: MutableIntState, outcomeDelegate: MutableState<Outcome?>, it: Int) {
    // This body is identical to the handler below, so both day controls update the state in the
    // same way.
    extendDaysLambda3(daysDelegate, it); extendDaysLambda6(outcomeDelegate, null)
}

/**
 * The count is followed by a space and the word form that Format.plural chooses from the three
 * given forms, so for 7 the label is "7 " plus that form.
 */
private fun extendDaysLambda8(it: Int): String = "$it ${Format.plural(it, "день", "дня", "дней")}"

private fun extendDaysLambda9(daysDelegate: MutableIntState, outcomeDelegate: MutableState<Outcome?>, it: Int) {
    extendDaysLambda3(daysDelegate, it); extendDaysLambda6(outcomeDelegate, null)
}

// ===== Traffic (GB) sheet =====

private fun gbSheetLambda17(poolDelegate: MutableState<String>, outcomeDelegate: MutableState<Outcome?>, it: String) {
    // This stores the raw pool text as typed, without trimming or parsing.
    gbSheetLambda8(poolDelegate, it); gbSheetLambda15(outcomeDelegate, null)
}

private fun gbSheetLambda18(gbDelegate: MutableIntState, outcomeDelegate: MutableState<Outcome?>, it: Int) {
    gbSheetLambda12(gbDelegate, it); gbSheetLambda15(outcomeDelegate, null)
}

/**
 * The count is passed to tr as the argument for the {0} placeholder.
 */
private fun gbSheetLambda19(it: Int): String = tr("+{0} ГБ", it)

// ===== More devices sheet =====

private fun moreDevicesSheetLambda11(nDelegate: MutableIntState, outcomeDelegate: MutableState<Outcome?>, it: Int) {
    moreDevicesSheetLambda7(nDelegate, it); moreDevicesSheetLambda10(outcomeDelegate, null)
}

/**
 * For 3 the label is "+3", with no unit.
 */
private fun moreDevicesSheetLambda12(it: Int): String = "+$it"
