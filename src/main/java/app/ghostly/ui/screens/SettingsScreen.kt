/*
 * The Settings tab: MAIN with the everyday switches and a row per sub-page, and the pages of Page.
 * Every change goes through controller.updateSettings, which saves settings.json. A sub-page goes
 * back by its button, Esc or the back gesture, whose progress slides the page (the peek).
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.PredictiveBackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.UpdateCheckTask
import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.CoreType
import app.ghostly.core.model.DesktopMode
import app.ghostly.core.model.PingMethod
import app.ghostly.core.model.RoutingMode
import app.ghostly.core.model.SplitMode
import app.ghostly.core.model.ThemeAccent
import app.ghostly.core.vpn.AppEntry
import app.ghostly.core.vpn.KillSwitch
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.GhostSwitch
import app.ghostly.ui.components.GlassCard
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Segmented
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Stepper
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.theme.Ghost
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Settings tab. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SettingsScreen(controller: GhostlyController, modifier: Modifier = Modifier) {
    // The current page lives only in this composition, so it starts again at MAIN whenever
    // SettingsScreen is composed anew.
    var page by remember { mutableStateOf(Page.MAIN) }
    // Written by BackProgressCollector while a back gesture runs and reset to 0 in the finally
    // block; the graphics layer below reads it.
    val peek = remember { mutableFloatStateOf(0f) }
    // Back from APPS returns to ROUTING and every other sub-page returns to MAIN. MAIN maps to
    // itself, but the handler is off there.
    val parent = if (page == Page.APPS) Page.ROUTING else Page.MAIN
    // Used by each sub-page's back button, so the button and a finished gesture lead to the same
    // page.
    val back = { page = parent }
    // Disabled on MAIN, so there a back event is not consumed here and goes on to any other
    // handler.
    PredictiveBackHandler(enabled = page != Page.MAIN) { progress ->
        try {
            // Suspends until the gesture's flow ends. A cancelled gesture makes collect throw, so
            // the page change below is skipped and the current page stays.
            progress.collect(BackProgressCollector(peek))
            // Reached only when the gesture is committed.
            page = parent
        } finally {
            // Runs on commit and on cancel alike, so the page never stays shifted or faded after a
            // gesture.
            peek.floatValue = 0f
        }
    }
    // Kept as State rather than a value because AppsPage takes the State itself, while the other
    // pages get the current snapshot.
    val s = controller.settings.collectAsState()
    Box(
        modifier.fillMaxSize().graphicsLayer {
            // Reading peek inside the graphicsLayer block redraws only the layer as the gesture
            // moves, without recomposing the page. For example, peek 0.5 shifts the page 48 dp and
            // sets alpha 0.8; peek 1 gives 96 dp and 0.6.
            translationX = peek.floatValue * 96.dp.toPx()
            alpha = 1f - peek.floatValue * 0.4f
        },
    ) {
        // The when covers each Page constant, and each sub-page receives back (or its own back
        // lambda) for its title button.
        when (page) {
            Page.MAIN -> MainPage(controller, s.value) { page = it }
            Page.ROUTING -> RoutingPage(controller, s.value, back) { page = Page.APPS }
            Page.DNS -> DnsPage(s.value, back)
            Page.APPS -> AppsPage(controller, s, back)
            Page.PROXY -> ExtraProxiesPage(controller, back)
            Page.ADVANCED -> AdvancedPage(controller, s.value, back)
            Page.ABOUT -> AboutPage(controller, back)
            Page.LOGS -> LogsPage(controller, back)
        }
    }
}

/** The kill switch's reason for being unavailable, "" when it is available. */
internal fun reasonBlock(ks: KillSwitch): suspend CoroutineScope.() -> String = { ks.mainSettingsKillSwitchReason() ?: "" }

// ---------------------------------------------------------------- building blocks

/** A scrolling page: the title (with a back button on sub-pages), then [content]. */
@Composable
internal fun SettingsPage(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // Sub-pages built on this scroll as one column. The 14 dp spacing applies between the title
    // and each child of content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageTitle(title, onBack)
        content()
        // Adds room under the last card on top of the column's 16 dp bottom padding.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The back bubble appears only when onBack is non-null; MAIN passes null, so its title stands
 * alone.
 */
@Composable
internal fun PageTitle(title: String, onBack: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            // The icon has no visible text, so this translated label becomes its content
            // description for accessibility.
            val label = tr("Назад")
            IconBubble(Icons.AutoMirrored.Rounded.ArrowBack, onBack, Modifier.semantics { contentDescription = label }, size = 36.dp)
            Spacer(Modifier.width(12.dp))
        }
        Text(title, style = MaterialTheme.typography.headlineSmall, color = Ghost.colors.ink)
    }
}

/** One settings row: [title] and an optional [subtitle], then the [trailing] slot (a Chevron, a switch, or nothing). */
@Composable
internal fun SettingRow(
    title: String,
    onClick: (() -> Unit)?,
    subtitle: String? = null,
    enabled: Boolean = true,
    trailing: @Composable RowScope.() -> Unit,
) {
    val c = Ghost.colors
    // The clip comes before clickable, so the click feedback follows the rounded corners. When
    // there is no onClick, or the row is disabled, the row gets neither hover sound nor clicks.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .then(if (onClick != null && enabled) Modifier.hoverSound().clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the width left over, which keeps the trailing slot at the
        // row's end.
        Column(Modifier.weight(1f)) {
            // A disabled title uses the same muted ink3 as the subtitle.
            Text(title, style = MaterialTheme.typography.titleSmall, color = if (enabled) c.ink else c.ink3)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = c.ink3)
        }
        Spacer(Modifier.width(10.dp))
        trailing()
    }
}

/**
 * The whole row is the tap target and GhostSwitch gets only the checked state, so toggling runs
 * through onToggle. When enabled is false the row ignores taps.
 */
@Composable
private fun ToggleRow(title: String, checked: Boolean, subtitle: String? = null, enabled: Boolean = true, onToggle: () -> Unit) =
    SettingRow(title, onToggle, subtitle, enabled) { GhostSwitch(checked) }

@Composable
private fun Caption(text: String) =
    Text(text, style = MaterialTheme.typography.labelLarge, color = Ghost.colors.ink3, modifier = Modifier.padding(start = 4.dp))

// ---------------------------------------------------------------- MAIN

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MainPage(controller: GhostlyController, s: AppSettings, open: (Page) -> Unit) {
    val scope = rememberCoroutineScope()
    // Every edit passes a transform and reads the current value from it rather than from s. A flip
    // such as !it.autoConnect therefore acts on the settings as they are at update time.
    val edit = controller::updateSettings
    // Whether the language list under the Language row is expanded.
    var languages by remember { mutableStateOf(false) }
    val ks = controller.platform.killSwitch
    // Keyed on ks, and starts at the non-empty "checking" text, so the kill switch stays disabled
    // until a result arrives. A null kill switch gets a fixed "unavailable" text; otherwise
    // produceReason fills the value.
    val reason by produceState(tr("Проверяю…"), ks) {
        if (ks == null) value = tr("Недоступно на этой системе") else produceReason(ks)
    }
    SettingsPage(tr("Настройки"), null) {
        GlassCard {
            ToggleRow(tr("Автоподключение"), s.autoConnect, tr("Подключаться при запуске")) { edit { it.copy(autoConnect = !it.autoConnect) } }
            ToggleRow(tr("Запуск вместе с системой"), s.startOnBoot) { edit { it.copy(startOnBoot = !it.startOnBoot) } }
            ToggleRow(tr("Сворачивать в трей"), s.closeToTray, tr("Крестик прячет окно, VPN остаётся")) { edit { it.copy(closeToTray = !it.closeToTray) } }
            // The kill switch is usable only when the reason is exactly empty.
            val usable = reason.isEmpty()
            // While unusable the switch shows off even if s.killSwitch is stored as true, and the
            // stored value is left as it is.
            ToggleRow(
                tr("Kill switch"), s.killSwitch && usable,
                if (usable) tr("Перекрывает интернет, если VPN оборвётся") else reason, enabled = usable,
            ) { edit { it.copy(killSwitch = !it.killSwitch) } }
        }
        GlassCard {
            ToggleRow(tr("Звуки"), s.sounds) { edit { it.copy(sounds = !it.sounds) } }
            // The 0–1 volume is shown as steps 0–10. For example, 0.73 × 10 = 7.3 rounds to 7 and
            // is labelled 70%; choosing 7 stores 0.7. The stepper is hidden while sounds are off.
            if (s.sounds) Stepper(
                (s.soundVolume * 10).roundToInt(), 0, 10, { v -> edit { it.copy(soundVolume = v / 10f) } },
                labelFor = { tr("Громкость {0}%", it * 10) },
            )
        }
        GlassCard {
            val lang = L10n.resolve(s.language)
            // Tapping the row opens or closes the list. The subtitle shows either the "as in
            // system" text or a flag and native name looked up under the resolved code.
            SettingRow(
                tr("Язык"), { languages = !languages },
                if (s.language == "system") tr("Как в системе") else "${L10n.FLAGS[lang]} ${L10n.NATIVE_NAMES[lang]}",
            ) { Chevron() }
            // "system" is offered first, then each code in L10n.SUPPORTED. The check mark goes on
            // the entry equal to the stored code.
            if (languages) (listOf("system") + L10n.SUPPORTED).forEach { code ->
                val name = if (code == "system") tr("Как в системе") else "${L10n.FLAGS[code]}  ${L10n.NATIVE_NAMES[code]}"
                SettingRow(name, {
                    // The choice is saved first, then the list collapses, and the strings for the
                    // new code load in the background through scope.
                    edit { it.copy(language = code) }
                    languages = false
                    scope.launch { L10n.load(code) }
                }) { if (s.language == code) Icon(Icons.Rounded.Check, null, tint = Ghost.colors.accent) }
            }
        }
        GlassCard(Modifier.fillMaxWidth()) {
            Caption(tr("Акцент"))
            Spacer(Modifier.height(10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // One circle per ThemeAccent entry. The selected one gets an ink border, and each
                // circle is a radio-role selectable described by the enum name.
                ThemeAccent.entries.forEach { a ->
                    val on = a == s.accent
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).background(Color(a.argb))
                            .border(2.dp, if (on) Ghost.colors.ink else Color.Transparent, CircleShape)
                            .semantics { contentDescription = a.name }
                            .hoverSound()
                            .selectable(on, role = Role.RadioButton) { edit { it.copy(accent = a) } },
                    )
                }
            }
        }
        // Each row only switches the page through open; none of them changes settings.
        GlassCard {
            SettingRow(tr("Маршрутизация"), { open(Page.ROUTING) }, tr("Что идёт через VPN")) { Chevron() }
            SettingRow(tr("DNS"), { open(Page.DNS) }) { Chevron() }
            SettingRow(tr("Дополнительные прокси"), { open(Page.PROXY) }, tr("Локальные SOCKS5 и HTTP")) { Chevron() }
            SettingRow(tr("Расширенные"), { open(Page.ADVANCED) }) { Chevron() }
            SettingRow(tr("Журнал ядра"), { open(Page.LOGS) }) { Chevron() }
            SettingRow(tr("О приложении"), { open(Page.ABOUT) }) { Chevron() }
        }
    }
}

// ---------------------------------------------------------------- ROUTING, DNS

@Composable
private fun RoutingPage(controller: GhostlyController, s: AppSettings, onBack: () -> Unit, openApps: () -> Unit) {
    val edit = controller::updateSettings
    SettingsPage(tr("Маршрутизация"), onBack) {
        GlassCard {
            Caption(tr("Режим"))
            Spacer(Modifier.height(8.dp))
            // Changing the mode saves it at once, and the note below follows the stored mode.
            Segmented(listOf(RoutingMode.SMART to tr("Умный"), RoutingMode.GLOBAL to tr("Всё через VPN")), s.routing, { m -> edit { it.copy(routing = m) } })
            Spacer(Modifier.height(8.dp))
            Note(if (s.routing == RoutingMode.SMART) tr("Местные сайты открываются напрямую, остальное — через VPN.") else tr("Весь трафик идёт через VPN."))
        }
        GlassCard {
            Caption(tr("Раздельное туннелирование"))
            Spacer(Modifier.height(8.dp))
            Segmented(
                listOf(SplitMode.OFF to tr("Выкл"), SplitMode.ONLY_SELECTED to tr("Только выбранные"), SplitMode.BYPASS_SELECTED to tr("Кроме выбранных")),
                s.splitMode, { m -> edit { it.copy(splitMode = m) } },
            )
            Spacer(Modifier.height(4.dp))
            // The subtitle counts the entries in splitApps, whatever the split mode is.
            SettingRow(tr("Приложения"), openApps, tr("Выбрано: {0}", s.splitApps.size)) { Chevron() }
        }
    }
}

/** AppSettings has no DNS fields: the page tells how names are resolved in the chosen mode. */
@Composable
private fun DnsPage(s: AppSettings, onBack: () -> Unit) {
    // Only desktopMode is read: TUN gets the tunnel text, and any other mode gets the proxy text.
    SettingsPage(tr("DNS"), onBack) {
        Note(tr("Адреса серверов узнаются через DNS-over-HTTPS, мимо DNS провайдера."), Tone.ACCENT)
        Note(
            if (s.desktopMode == DesktopMode.TUN) tr("В режиме TUN все DNS-запросы (порт 53) идут через туннель.")
            else tr("В режиме прокси имена сайтов определяет сервер VPN; программы без прокси пользуются DNS системы."),
        )
    }
}

// ---------------------------------------------------------------- APPS

@Composable
private fun AppsPage(controller: GhostlyController, s: androidx.compose.runtime.State<AppSettings>, onBack: () -> Unit) {
    val c = Ghost.colors
    // Loaded once on the IO dispatcher. The list is empty until loading finishes, so the "no
    // program list" note below also shows during that time.
    val installed by produceState(emptyList<AppEntry>()) { value = withContext(Dispatchers.IO) { controller.platform.installedApps() } }
    var adding by remember { mutableStateOf(false) }
    // Each custom path is both the key and the source of its label, cut after the last '/' and
    // then after the last '\'. For example, C:\Tools\app.exe gives app.exe and /usr/bin/foo gives
    // foo.
    val custom = s.value.customAppPaths.map { AppEntry(it, it.substringAfterLast('/').substringAfterLast('\\')) }
    // Custom entries come first and distinctBy keeps the first of each packageName, so a custom
    // entry wins over an installed one with the same name. The result is then sorted by state,
    // with ties ordered by label.
    val apps = (custom + installed).distinctBy { it.packageName }.sortedWith(AppsPageSortByState(s).then(AppsPageSortByLabel()))
    LazyColumn(Modifier.fillMaxSize()) {
        // The title, notes and add button form one lazy item placed above the app rows.
        item {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                PageTitle(tr("Приложения"), onBack)
                if (s.value.splitMode == SplitMode.OFF) Note(tr("Раздельное туннелирование выключено — выбор вступит в силу, когда его включишь."), Tone.WARN)
                if (installed.isEmpty()) Note(tr("Эта система не даёт список программ — добавь нужные по пути."))
                SoftButton(tr("Добавить программу"), { adding = true }, icon = Icons.Rounded.Add)
            }
        }
        // Rows are keyed by packageName, and lazy keys must be unique, which the distinctBy above
        // guarantees.
        items(apps.size, AppsPageItemsKey({ it.packageName }, apps), AppsPageItemsContentType(AppsPageItemsDefaultContentType, apps)) {
            // AppsPageItemContent returns a row builder, which is called here with the item scope
            // and the index.
            AppsPageItemContent(apps, controller, s, c)(this, it)
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
    if (adding) AddAppDialog(controller, { adding = false }) { path ->
        controller.updateSettings { it.copy(customAppPaths = it.customAppPaths + path, splitApps = it.splitApps + path) }
        adding = false
    }
}

/** A path field checked by the platform ("Добавить"), a file picker ("Выбрать файл") and "Отмена". */
@Composable
private fun AddAppDialog(controller: GhostlyController, onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    // Coroutines launched from either button run in this scope.
    val scope = rememberCoroutineScope()
    val path = remember { mutableStateOf("") }
    // Set by the resolve step, and cleared again on every edit of the field.
    val invalid = remember { mutableStateOf(false) }
    // Set before either coroutine starts. While it is true both buttons are disabled, and Add also
    // needs a non-blank path.
    val busy = remember { mutableStateOf(false) }
    // Translated here during composition and then passed into the picker coroutine.
    val pickTitle = tr("Выбери программу")
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                busy.value = true
                // addAppDialogResolve receives onAdd, the path, invalid and busy, and decides
                // between adding the program and flagging the field.
                scope.launch { addAppDialogResolve(controller.platform, onAdd, path, invalid, busy) }
            }, enabled = !busy.value && path.value.isNotBlank()) { Text(tr("Добавить")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(tr("Отмена")) } },
        title = { Text(tr("Добавить программу")) },
        text = {
            Column {
                Field(
                    path.value, { path.value = it; invalid.value = false }, tr("Путь к файлу .exe"),
                    error = if (invalid.value) tr("Укажи полный путь к существующему файлу .exe.") else null,
                )
                TextButton({
                    busy.value = true
                    scope.launch { addAppDialogPick(controller.platform, pickTitle, path, invalid, busy) }
                }, enabled = !busy.value) { Text(tr("Выбрать файл")) }
            }
        },
        containerColor = Ghost.colors.surface1,
    )
}

// ---------------------------------------------------------------- ADVANCED

@Composable
private fun AdvancedPage(controller: GhostlyController, s: AppSettings, onBack: () -> Unit) {
    val edit = controller::updateSettings
    val scope = rememberCoroutineScope()
    // The reset takes two presses: the first press arms it and the second resets.
    val armed = remember { mutableStateOf(false) }
    // Restarts each time armed changes, handing the state to advancedPageArmReset.
    LaunchedEffect(armed.value) { armed.advancedPageArmReset() }
    SettingsPage(tr("Расширенные"), onBack) {
        GlassCard {
            Caption(tr("Ядро"))
            Spacer(Modifier.height(8.dp))
            // Each Segmented choice here is saved the moment it is picked.
            Segmented(listOf(CoreType.XRAY to "Xray", CoreType.MIHOMO to "Mihomo"), s.core, { v -> edit { it.copy(core = v) } })
            Spacer(Modifier.height(12.dp))
            Caption(tr("Режим"))
            Spacer(Modifier.height(8.dp))
            Segmented(listOf(DesktopMode.PROXY to tr("Прокси"), DesktopMode.TUN to "TUN"), s.desktopMode, { v -> edit { it.copy(desktopMode = v) } })
            // The warning appears only while TUN is the stored mode.
            if (s.desktopMode == DesktopMode.TUN) {
                Spacer(Modifier.height(8.dp))
                Note(tr("TUN ведёт через VPN все программы и требует прав администратора."), Tone.WARN)
            }
        }
        GlassCard {
            ToggleRow(tr("Переподключение"), s.autoReconnect, tr("Повторить, если связь оборвалась")) { edit { it.copy(autoReconnect = !it.autoReconnect) } }
            ToggleRow(tr("Автосмена сервера"), s.autoFailover, tr("Перейти на другой сервер, если этот не отвечает")) { edit { it.copy(autoFailover = !it.autoFailover) } }
            ToggleRow(tr("Умная защита"), s.smartGuard, tr("Проверять туннель и чинить его на ходу")) { edit { it.copy(smartGuard = !it.smartGuard) } }
        }
        GlassCard {
            Caption(tr("Проверка серверов"))
            Spacer(Modifier.height(8.dp))
            Segmented(listOf(PingMethod.URL to "URL", PingMethod.TCP to "TCP", PingMethod.ICMP to "ICMP"), s.pingMethod, { v -> edit { it.copy(pingMethod = v) } })
            // The check address field exists only for the URL method.
            if (s.pingMethod == PingMethod.URL) {
                Spacer(Modifier.height(8.dp))
                // Each keystroke goes through updateSettings, so the address is saved as it is
                // typed.
                Field(s.pingUrl, { v -> edit { it.copy(pingUrl = v) } }, tr("Адрес проверки"))
            }
        }
        GlassCard {
            ToggleRow(tr("Обновлять подписки"), s.autoUpdateSubs) { edit { it.copy(autoUpdateSubs = !it.autoUpdateSubs) } }
            ToggleRow(tr("Ставить обновления сами"), s.autoInstallUpdates) { edit { it.copy(autoInstallUpdates = !it.autoInstallUpdates) } }
        }
        SoftButton(
            if (armed.value) tr("Нажми ещё раз, чтобы сбросить") else tr("Сбросить настройки"),
            {
                // The first press only changes the button label.
                if (!armed.value) armed.value = true
                else {
                    armed.value = false
                    // Replaces all settings with a fresh AppSettings() and ignores the current
                    // values.
                    edit { AppSettings() }
                    // Loads the language of a default AppSettings, so the interface language
                    // follows the reset.
                    scope.launch { L10n.load(AppSettings().language) }
                }
            },
            Modifier.fillMaxWidth(), color = Ghost.colors.bad,
        )
    }
}

// ---------------------------------------------------------------- ABOUT, LOGS

@Composable
private fun AboutPage(controller: GhostlyController, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Shows "…" until the IO call returns. A blank version is shown as the translated "none".
    val core by produceState("…") { value = withContext(Dispatchers.IO) { controller.backend.coreVersion() }.ifBlank { tr("нет") } }
    val copied = tr("Скопировано")
    SettingsPage(tr("О приложении"), onBack) {
        GlassCard {
            // Passing null for onClick makes these rows plain display with an empty trailing slot.
            SettingRow("Ghostly", null, tr("Версия {0}", controller.platform.appVersion)) {}
            SettingRow(tr("Ядро"), null, core) {}
        }
        // Runs UpdateCheckTask with manual = true in this page's scope, so the check is cancelled
        // if the page leaves composition.
        AccentButton(tr("Проверить обновления"), { scope.launch { UpdateCheckTask(controller, manual = true).run() } }, Modifier.fillMaxWidth())
        // The support report is built at tap time and copied, then the toast uses the text
        // translated during composition.
        SoftButton(tr("Скопировать отчёт для поддержки"), {
            controller.platform.copyToClipboard(controller.supportReport())
            controller.toast(copied)
        }, Modifier.fillMaxWidth())
    }
}

@Composable
private fun LogsPage(controller: GhostlyController, onBack: () -> Unit) {
    // Each Обновить press increments this key, which restarts the producer and reads the logs
    // again.
    var reload by remember { mutableIntStateOf(0) }
    // Starts at null, so the "empty log" note also shows while the logs are being read, and stays
    // when coreLogs returns null.
    val logs by produceState<String?>(null, reload) { value = controller.backend.coreLogs() }
    val copied = tr("Скопировано")
    SettingsPage(tr("Журнал ядра"), onBack) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton(tr("Обновить"), { reload++ })
            SoftButton(tr("Скопировать"), {
                // Null logs are copied as an empty string.
                controller.platform.copyToClipboard(logs.orEmpty())
                controller.toast(copied)
            })
        }
        // Copied to a local because a delegated property cannot be smart-cast from String? to
        // String.
        val text = logs
        if (text == null) Note(tr("Журнал пуст: ядро ещё не запускалось."))
        else GlassCard {
            SelectionContainer {
                Text(text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, color = Ghost.colors.ink2)
            }
        }
    }
}
