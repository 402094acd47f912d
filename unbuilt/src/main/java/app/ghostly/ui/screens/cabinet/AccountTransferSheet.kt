/*
 * Shows a sheet for moving a subscription to another account and asking the controller's cabinet
 * for a transfer link. The chosen account is held by the caller, which passes it in as `who` and
 * takes taps through `onWho`. The link, the error text and the busy flag are local remembered
 * state. A tap on an account row reports it upward and clears any old error. The button then runs
 * `build`, which checks the choice and starts the transfer on the controller's scope.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetSub
import app.ghostly.core.account.Person
import app.ghostly.core.util.Formatters
import app.ghostly.ui.components.GhostButton
import app.ghostly.ui.components.Mono
import app.ghostly.ui.components.VSpace
import app.ghostly.ui.theme.Ghost
import app.ghostly.ui.theme.GhostShapes
import kotlinx.coroutines.launch

/** Moves a subscription to another account and shows the transfer link it makes. */
@Composable
private fun TransferSheet(
    controller: GhostlyController,
    sub: CabinetSub,
    accounts: List<Person>,
    who: Person?,
    onWho: (Person) -> Unit,
) {
    val ink = Ghost.colors
    var link by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    // Checks run before any work starts: no choice gives one error, and choosing the current owner
    // gives another. Only a valid choice clears the error and sets `working`, so the button shows
    // loading while the request runs.
    val build: () -> Unit = {
        val to = who?.id
        when {
            to == null -> err = "choose who it moves to"
            to == sub.ownerId -> err = "already theirs"
            else -> {
                err = ""; working = true
                controller.scope.launch {
                    // The result comes back as a pair that fills both the link and the error.
                    // Clearing `working` afterwards lets the button be pressed again.
                    val (got, e) = controller.cabinet.transfer(sub); link = got; err = e; working = false
                }
            }
        }
    }
    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
        Mono("SUBSCRIPTION", color = ink.accent)
        Text(Formatters.pretty(sub.plan), color = ink.ink, fontWeight = FontWeight.SemiBold)
        Mono("was ${sub.ownerLabel}", color = ink.ink3)
        VSpace(10.dp)
        Mono("MOVING TO")
        VSpace(4.dp)
        // With no accounts there are no rows to tap, so a choice can't be made from this list.
        if (accounts.isEmpty()) {
            Mono("add an account first", color = ink.ink3)
        } else {
            accounts.forEach { p ->
                val chosen = p.id == who?.id
                val bg = if (chosen) ink.accent.copy(alpha = 0.12f) else ink.bgRaised
                val edge = if (chosen) ink.accent.copy(alpha = 0.45f) else ink.line
                // Tapping a row selects it through the caller and also clears a stale error.
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clip(GhostShapes.small)
                            .background(bg)
                            .border(1.dp, edge, GhostShapes.small)
                            .clickable { onWho(p); err = "" }
                            .padding(horizontal = 12.dp, vertical = 9.dp)
                ) {
                    Text(p.displayName, color = if (chosen) ink.accent else ink.ink, fontWeight = FontWeight.Bold)
                }
                VSpace(4.dp)
            }
        }
        VSpace(8.dp)
        GhostButton("MAKE TRANSFER LINK", onClick = build, loading = working, modifier = Modifier.fillMaxWidth())
        Mono(err, color = ink.bad)
        // The link block appears only once a transfer has returned a non-empty link.
        if (link.isNotEmpty()) {
            VSpace(10.dp)
            Mono("SEND THEM THIS — INCLUDES WHERE THEY TAP", color = ink.ink4)
            Mono(link, color = ink.ink2)
        }
        VSpace(10.dp)
    }
}
