/*
 * Input handlers and a device action row for the cabinet's bottom sheets (devices, top-up,
 * password, claim, register, transfer). Each text handler writes a normalised value into state
 * that the caller owns, and most also clear that sheet's outcome or error, so an old result
 * vanishes once the user edits. The device button and the transfer confirmation start controller
 * requests on a coroutine scope the caller supplies. The transfer path keeps a working flag raised
 * while its request runs, then stores either the link or the error message.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Device
import app.ghostly.i18n.tr
import app.ghostly.ui.components.SoftButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Actions shown under each row of the devices sheet.
@Composable
private fun ColumnScope.DeviceRowActions(
	d: Device,
	scope: CoroutineScope,
	ctrl: GhostlyController,
	sub: CabinetSub,
	busy: State<String?>,
) {
	Spacer(Modifier.height(10.dp))
	// an ellipsis replaces the label while this device's request is running
	val label = if (busy.value == "device:${d.id}") "…" else tr("Разрешить")
	// Keyed on scope, ctrl, sub and d, so the lambda is rebuilt only when one of these changes;
	// the trailing Unit makes it return Unit rather than the Job that launch returns.
	val onClick = remember(scope, ctrl, sub, d) {
		{ scope.launch { ctrl.approveDevice(sub, d) }; Unit }
	}
	SoftButton(label, onClick, Modifier.fillMaxWidth(), Icons.Rounded.CheckCircle)
}

// ─── top-up sheet ────────────────────────────────────────────────────

private fun onTopupDigitsChanged(
	text: MutableState<String>,
	outcome: MutableState<Outcome?>,
	s: String,
) {
	// только цифры
	text.value = s.filter { it.isDigit() }.take(6)
	// For example, typing "1 200" stores "1200", and a seven-digit paste keeps only the first six
	// digits.
	outcome.value = null
}

private fun onTopupAmountPicked(
	text: MutableState<String>,
	outcome: MutableState<Outcome?>,
	a: Int,
) {
	// A picked preset is written directly, without the digit filter or the six-character cap.
	text.value = "$a"
	outcome.value = null
}

// ─── password sheet ──────────────────────────────────────────────────

private fun onPasswordOldChanged(
	oldPassword: MutableState<String>,
	outcome: MutableState<Outcome?>,
	s: String,
) {
	oldPassword.value = s
	outcome.value = null
}

private fun onPasswordNewChanged(
	newPassword: MutableState<String>,
	outcome: MutableState<Outcome?>,
	s: String,
) {
	newPassword.value = s
	outcome.value = null
}

private fun onPasswordAgainChanged(
	againPassword: MutableState<String>,
	s: String,
) {
	// Unlike the old and new password fields, editing the repeat field leaves the outcome in
	// place.
	againPassword.value = s
}

// ─── claim sheet ─────────────────────────────────────────────────────

private fun onClaimCodeChanged(
	claimCode: MutableState<String>,
	claimOutcome: MutableState<Outcome?>,
	s: String,
) {
	// For example, "ab-12 cd" becomes "AB12CD"; isLetterOrDigit also accepts non-Latin letters.
	val cleaned = s.uppercase().filter { it.isLetterOrDigit() }.take(16)
	claimCode.value = cleaned
	claimOutcome.value = null
}

// ─── register sheet ──────────────────────────────────────────────────

private fun onRegisterLoginChanged(
	registerLogin: MutableState<String>,
	registerError: MutableState<String?>,
	s: String,
) {
	// Login is capped at 32 characters; the password field has no cap.
	registerLogin.value = s.take(32)
	registerError.value = null
}

private fun onRegisterPasswordChanged(
	registerPassword: MutableState<String>,
	registerError: MutableState<String?>,
	s: String,
) {
	registerPassword.value = s
	registerError.value = null
}

// ─── transfer sheet ──────────────────────────────────────────────────

private fun onTransferConfirmed(
	ctrl: GhostlyController,
	sub: CabinetSub,
	working: MutableState<Boolean>,
	link: MutableState<String?>,
	error: MutableState<String?>,
	scope: CoroutineScope,
) {
	// Set before launching, so the sheet shows it is busy at once; the finally block clears it
	// whether the request succeeds or throws.
	working.value = true
	scope.launch {
		try {
			link.value = ctrl.transferLink(sub)
		} catch (e: Exception) {
			// If the exception has no message, error stays null.
			error.value = e.message
		} finally {
			working.value = false
		}
	}
}
