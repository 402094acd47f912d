/*
 * The first-run screen shown instead of the tabs until the user finishes it: a welcome, a field to
 * add a subscription or server link, and "Начать", which marks the onboarding done.
 */
package app.ghostly.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.GlassCard
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.theme.Ghost

@Composable
internal fun OnboardingScreen(controller: GhostlyController) {
    // The field text lives only while this screen is composed.
    var link by remember { mutableStateOf("") }
    val profiles by controller.profiles.collectAsState()
    // Counts servers across all profiles, so the line below appears once any import yields a
    // server and updates as profiles change.
    val servers = profiles.sumOf { it.servers.size }
    // add sends the current text to import and clears the field at once, whatever the import's
    // outcome; an empty field is sent as it is.
    val add = { controller.import(link); link = "" }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        GlassCard(Modifier.widthIn(max = 480.dp).fillMaxWidth(), strong = true) {
            Text(tr("Привет! Я Ghostly"), style = MaterialTheme.typography.headlineMedium, color = Ghost.colors.ink)
            Text(
                tr("Добавь ссылку на подписку или сервер — и можно подключаться."),
                Modifier.padding(top = 8.dp, bottom = 16.dp),
                color = Ghost.colors.ink2,
            )
            // The keyboard's Done and the Добавить button run the same add.
            Field(link, { link = it }, label = tr("Ссылка"), imeAction = ImeAction.Done, onImeAction = add)
            SoftButton(tr("Добавить"), onClick = add, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            if (servers > 0) {
                Text(tr("Серверов: {0}", servers), Modifier.padding(top = 8.dp), color = Ghost.colors.ok)
            }
            // Начать is available even with no servers; the root draws this screen only while the
            // controller's onboarded flag is false.
            AccentButton(tr("Начать"), onClick = { controller.finishOnboarding() }, modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
        }
    }
}
