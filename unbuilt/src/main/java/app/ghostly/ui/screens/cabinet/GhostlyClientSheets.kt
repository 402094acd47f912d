/*
 * Renders three account sheets: password change, local registration, and promo or trial
 * redemption. Each one watches client.busy and enables its action only while that is null, so a
 * second request can't start while one is running. Field text is kept in rememberSaveable state.
 * Submitting clears the last result and calls the client with a Result callback. Success calls
 * onDone, and a failure is turned into a message with toBanner and shown in the sheet.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.Outcome
import app.ghostly.core.account.Plan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Price of [p]: with [bot] set, the bot's own price for the plan if it has one, else the plan's amount. */
private fun priceOf(bot: Boolean, st: CabinetState, p: Plan): Int =
    (if (bot) st.botState?.prices?.get(p.id) else null)?.amount ?: p.amount

/** Unix timestamp in seconds as "dd.MM.yyyy HH:mm" in UTC. */
private fun fmtTs(ts: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ts * 1000))

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PasswordSheet(client: GhostlyClient, onDone: () -> Unit, onBack: () -> Unit) {
    val busy by client.busy.collectAsState()
    var old by rememberSaveable { mutableStateOf("") }
    var new1 by rememberSaveable { mutableStateOf("") }
    var new2 by rememberSaveable { mutableStateOf("") }
    var out by rememberSaveable { mutableStateOf(Outcome(null)) }
    Sheet("Change password", "Current password → new one (≥ 6 chars, lowercase letters/digits).", onBack) {
        OutcomeCard(out)
        // Input is lowercased as typed, so capitals the user enters never trip the lowercase check
        // below.
        Field(old, { old = it.lowercase() }, "Current password", password = true)
        Field(new1, { new1 = it.lowercase() }, "New password", password = true)
        Field(new2, { new2 = it.lowercase() }, "Repeat new password", password = true)
        BigButton("Change", primary = false, enabled = busy == null) {
            // Only new1 is checked for length and characters, since new2 must equal it. For
            // example, "abc12" fails on length, while "Abc123" arrives as "abc123" and passes. The
            // current password gets no local check.
            val mismatch = new1 != new2 || new1.length < 6 || !new1.all { it.isLowerCase() || it.isDigit() }
            if (mismatch) toast("check the password fields")
            else {
                // The old banner is cleared before the request so a stale error isn't shown during
                // the new attempt.
                out = Outcome(null)
                client.changePassword(old, new1) { r -> r.onSuccess { onDone() }.onFailure { e -> out = Outcome(e.toBanner()) } }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RegisterSheet(client: GhostlyClient, onDone: () -> Unit, onBack: () -> Unit) {
    val busy by client.busy.collectAsState()
    var login by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    Sheet("Create account", "Choose your own login — no Telegram. From 3 characters; lowercase letters / digits / _ . -", onBack) {
        // Disallowed characters are dropped before lowercasing, so "John.Doe!" becomes "john.doe",
        // and any edit clears the error.
        Field(login, { v -> error = null; login = v.filter { c -> c.isLetterOrDigit() || c == '_' || c == '.' || c == '-' }.lowercase() },
            "Login", error = error?.takeIf { login.isNotEmpty() && login.length < 3 })
        Field(pass, { v -> error = null; pass = v.lowercase() }, "Password", password = true,
            visualTransformation = PasswordVisualTransformation(), keyboardType = KeyboardType.Password, imeAction = ImeAction.Go,
            error = error?.takeIf { pass.isNotEmpty() && pass.length < 6 })
        // A failure message shows up here, because the button only enables once both length rules
        // hold. The next keystroke in either field removes it.
        error?.let { Text(it, color = GhostRed, modifier = Modifier.padding(bottom = 10.dp)) }
        BigButton("Create", primary = false, enabled = busy == null && login.length >= 3 && pass.length >= 6) {
            error = null
            // The error falls back to a fixed message when toBanner yields null, so a failed
            // attempt always shows some text.
            client.registerLocal(login, pass) { r -> r.onSuccess { onDone(); toast("account created") }.onFailure { e -> error = e.toBanner() ?: "could not register" } }
        }
    }
}


@Composable
internal fun ClaimSheet(client: GhostlyClient, onDone: () -> Unit, onBack: () -> Unit) {
    val busy by client.busy.collectAsState()
    var code by rememberSaveable { mutableStateOf("") }
    var out by rememberSaveable { mutableStateOf(Outcome(null)) }
    Sheet("Promo code", "On purchase/extension it is folded in automatically. Or take 3 days free for now.", onBack) {
        Field(code, { code = it.uppercase() }, "Promo code", imeAction = ImeAction.Go)
        OutcomeCard(out)
        // The three-character minimum is checked on the untrimmed code, while the request sends
        // the trimmed one.
        BigButton("Redeem", primary = true, enabled = busy == null && code.length >= 3) {
            out = Outcome(null)
            client.buyPromo(code.trim(), "") { r -> r.onSuccess { onDone(); toast("code applied") }.onFailure { e -> out = Outcome(e.toBanner()) } }
        }
        // Claiming the trial needs no code, so this button depends only on no request running.
        BigButton("Get 3 days free", primary = false, enabled = busy == null) {
            out = Outcome(null)
            client.claimTrial { r -> r.onSuccess { onDone(); toast("3 days free activated") }.onFailure { e -> out = Outcome(e.toBanner()) } }
        }
    }
}
