/*
 * The PROXY settings page: extra local SOCKS5/HTTP listeners, each sending its traffic through a
 * server of its own while the VPN is connected. Click selects a card, Ctrl/⌘-click toggles it and
 * Shift-click selects a range (ExtraProxyPress, ProxySelection); an action on a selected card acts
 * on the whole selection. The search field filters the cards, and the selection follows it.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.mihomo.DualCoreBackend
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.ExtraProxyType
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.GhostSwitch
import app.ghostly.ui.components.GlassCard
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.theme.Ghost

/**
 * Localized "Search" text.
 */
internal val searchLabel: @Composable () -> Unit = { Text(tr("Поиск")) }

@Composable
internal fun ExtraProxiesPage(controller: GhostlyController, onBack: () -> Unit) {
    val s by controller.settings.collectAsState()
    val state by controller.state.collectAsState()
    var query by remember { mutableStateOf("") }
    val selection = remember { mutableStateOf(ProxySelection()) }
    val shown = s.extraProxies.filter { e ->
        query.isBlank() || listOf(e.type.title, e.port.toString(), e.serverName.orEmpty()).any { it.contains(query.trim(), ignoreCase = true) }
    }
    // Served now: connected on xray (mihomo runs no extra listeners) and the proxy's server found.
    val live = remember(s, state) {
        if (state !is VpnState.Connected || (controller.backend as? DualCoreBackend)?.onMihomo == true) emptySet()
        else controller.withExtras(s).extraProxies.filter { it.ready }.map { it.id }.toSet()
    }
    val order = shown.map { it.id }
    LaunchedEffect(order) { selection.value = selection.value.retain(order) }
    SettingsPage(tr("Дополнительные прокси"), onBack) {
        Note(tr("Локальные прокси для других программ: каждый ведёт через свой сервер, пока VPN подключён."))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ExtraProxyType.entries.forEach { t ->
                AccentButton(tr("Добавить {0}", t.title), { controller.addExtraProxy(t) }, Modifier.weight(1f))
            }
        }
        if (s.extraProxies.isNotEmpty()) OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth(), label = searchLabel, singleLine = true, shape = RoundedCornerShape(14.dp),
        )
        shown.forEach { e -> ExtraProxyCard(controller, e, state is VpnState.Connected, e.id in live, order, selection) }
    }
}

@Composable
private fun ExtraProxyCard(
    controller: GhostlyController,
    e: ExtraProxy,
    connected: Boolean,
    live: Boolean,
    order: List<String>,
    selection: androidx.compose.runtime.MutableState<ProxySelection>,
) {
    val c = Ghost.colors
    val targets = selection.value.serverTargets(e.id)
    val url = "${e.type.scheme}://127.0.0.1:${e.port}"
    val copyLabel = tr("Скопировать адрес")
    val otherLabel = tr("Другая страна")
    val deleteLabel = tr("Удалить")
    GlassCard(
        Modifier.pointerInput(e.id, order) { awaitPointerEventScope { handleExtraProxyPress(e, order, selection) } },
        glow = if (e.id in selection.value.ids) c.accent else null,
        onClick = { selection.value = selection.value.click(e.id, order, toggle = false, range = false) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${e.type.title} · 127.0.0.1:${e.port}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = c.ink)
            when {
                !e.enabled -> Chip(tr("Выключен"))
                live -> Chip(tr("Слушает"), Tone.OK)
                connected -> Chip(tr("Не запущен"), Tone.BAD)
                else -> Chip(tr("Ждёт подключения"), Tone.WARN)
            }
        }
        Text(e.serverName ?: tr("Выбранный сервер"), style = MaterialTheme.typography.bodySmall, color = c.ink3)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SettingRow(tr("Включён"), { controller.setExtraProxiesEnabled(targets, !e.enabled) }) { GhostSwitch(e.enabled) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SoftButton(otherLabel, { controller.extraProxiesOtherCountry(targets) }, icon = Icons.Rounded.Public)
            Spacer(Modifier.weight(1f))
            IconBubble(Icons.Rounded.ContentCopy, {
                controller.platform.copyToClipboard(url)
            }, Modifier.semantics { contentDescription = copyLabel }, size = 36.dp)
            Spacer(Modifier.width(2.dp))
            IconBubble(Icons.Rounded.DeleteOutline, { controller.deleteExtraProxies(targets) }, Modifier.semantics { contentDescription = deleteLabel }, size = 36.dp)
        }
    }
}
