/*
 * The Home tab: the update and speed-fix banners, the horizon with the ghost (a tap toggles the
 * connection), the status line and the main switch by VpnState, the selected server with its ping,
 * live traffic and uptime while connected, the active subscription's usage and expiry, and the
 * mihomo proxy-group picker. Its data is a HomeModel built from the controller's flows.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.ghostly.core.GhostlyController
import app.ghostly.core.mihomo.ProxyGroupInfo
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.VpnState
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.Tab
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.GlassCard
import app.ghostly.ui.components.GlowBar
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.OrbState
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.SpeedFixBanner
import app.ghostly.ui.components.UpdateBanner
import app.ghostly.ui.components.nightGhost
import app.ghostly.ui.components.nightSky
import app.ghostly.ui.stage.LocalStage
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes the Home tab from a HomeModel. A status line and a button kind are derived from the
 * VpnState, then banners, the night scene, the status, the main button and the cards go into a
 * scrolling column, with cards capped at 560dp wide. The proxy-groups dialog is placed after the
 * column, so it is not part of the scroll.
 */
@Composable
fun HomeScreen(controller: GhostlyController, onOpenServers: () -> Unit, modifier: Modifier = Modifier) {
    val m = rememberHomeModel(controller)
    val c = Ghost.colors
    // singing is true only when a stage is provided, has a track, and that track is playing; a
    // null anywhere along the chain counts as not singing.
    val singing = LocalStage.current?.track?.value?.playing == true
    // Only Connected has two outcomes, split by singing; every other state maps one to one.
    val status = when (m.state) {
        is VpnState.Connected -> if (singing) StatusLine.SINGING else StatusLine.CONNECTED
        is VpnState.Failed -> StatusLine.FAILED
        VpnState.Connecting -> StatusLine.CONNECTING
        VpnState.Disconnecting -> StatusLine.DISCONNECTING
        VpnState.Idle -> StatusLine.IDLE
    }
    // Picks the main button's role: Idle → CONNECT, Connecting → CANCEL, Connected → DISCONNECT,
    // Disconnecting → WAIT (the button is disabled), Failed → RETRY.
    val kind = when (m.state) {
        VpnState.Idle -> SwitchKind.CONNECT
        VpnState.Connecting -> SwitchKind.CANCEL
        is VpnState.Connected -> SwitchKind.DISCONNECT
        VpnState.Disconnecting -> SwitchKind.WAIT
        is VpnState.Failed -> SwitchKind.RETRY
    }
    // Kept in remember, so it survives recomposition but resets to closed when the screen leaves
    // composition.
    var groupsOpen by remember { mutableStateOf(false) }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        UpdateBanner(controller, Modifier.widthIn(max = 560.dp).fillMaxWidth())
        SpeedFixBanner(controller, Modifier.widthIn(max = 560.dp).fillMaxWidth())
        // The horizon and the ghost's spot; the ghost itself is drawn by the night scene.
        Box(Modifier.fillMaxWidth().height(220.dp).nightSky(Tab.HOME), contentAlignment = Alignment.Center) {
            // A tap on the ghost calls controller.toggle directly, without the haptic call that
            // the main button makes.
            Box(Modifier.size(150.dp).nightGhost(Tab.HOME, tr("Призрак: подключить или отключить")) { controller.toggle() })
        }
        Text(
            when (status) {
                StatusLine.SINGING -> tr("Подключено · поём")
                StatusLine.CONNECTED -> tr("Подключено")
                StatusLine.FAILED -> tr("Не удалось подключиться")
                StatusLine.CONNECTING -> tr("Подключаюсь…")
                StatusLine.DISCONNECTING -> tr("Отключаюсь…")
                StatusLine.IDLE -> tr("Не подключено")
            },
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = when (status) {
                StatusLine.SINGING, StatusLine.CONNECTED -> c.ok
                StatusLine.FAILED -> c.bad
                else -> c.ink
            },
        )
        (m.state as? VpnState.Failed)?.let {
            // A failure also shows its message under the status line, in the bad colour.
            Text(it.message, color = c.bad, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
        // The click gives haptic feedback, then launches on controller.scope, so the connect or
        // disconnect call keeps running even if this screen leaves composition.
        AccentButton(
            when (kind) {
                SwitchKind.CONNECT -> tr("Подключить")
                SwitchKind.CANCEL -> tr("Отменить")
                SwitchKind.DISCONNECT -> tr("Отключить")
                SwitchKind.WAIT -> tr("Подождите…")
                SwitchKind.RETRY -> tr("Повторить")
            },
            onClick = {
                controller.haptic()
                controller.scope.launch {
                    // kind is captured from the last composition; if the state changed in between,
                    // the branch still follows that older kind. WAIT does nothing, though the
                    // button is disabled for it anyway.
                    when (kind) {
                        SwitchKind.CONNECT, SwitchKind.RETRY -> controller.connect()
                        SwitchKind.CANCEL, SwitchKind.DISCONNECT -> controller.disconnect()
                        SwitchKind.WAIT -> Unit
                    }
                }
            },
            modifier = Modifier.widthIn(min = 220.dp),
            icon = if (kind == SwitchKind.CANCEL) Icons.Rounded.Close else Icons.Rounded.PowerSettingsNew,
            enabled = kind != SwitchKind.WAIT,
        )

        // One modifier shared by the cards so they all cap at 560dp and fill the width below that.
        val wide = Modifier.widthIn(max = 560.dp).fillMaxWidth()
        // Re-pinging the card's server passes a one-item list to pingServers.
        ServerCard(m, onOpenServers, { s -> controller.pingServers(listOf(s)) }, wide)
        // The traffic card exists only while connected, and its uptime counts from that state's
        // since.
        if (m.state is VpnState.Connected) TrafficCard(m, m.state.since, wide)
        // The subscription card shows only for a profile that has info; SubscriptionCard also
        // returns early when info is null.
        m.profile?.let { p -> if (p.info != null) SubscriptionCard(p, m.now, wide) }
        // The groups button appears only when mihomo reports at least one proxy group.
        if (m.mihomoGroups > 0) {
            SoftButton(tr("Группы прокси"), onClick = { groupsOpen = true }, icon = Icons.Rounded.Hub)
        }
    }
    if (groupsOpen) {
        // The groups flow is collected here only while the dialog is open. Picking a member goes
        // to controller.selectProxy, and dismissing sets groupsOpen back to false.
        val groups by controller.proxyGroups.collectAsState()
        ProxyGroupsDialog(groups, controller::selectProxy) { groupsOpen = false }
    }
}

/** The Home screen's data from the controller's flows; speeds are sampled into [HomeModel.down]/[HomeModel.up]. */
@Composable
private fun rememberHomeModel(controller: GhostlyController): HomeModel {
    // Each controller flow becomes Compose state, so any new value recomposes the screen and
    // rebuilds the HomeModel.
    val state by controller.state.collectAsState()
    val traffic by controller.traffic.collectAsState()
    val selected by controller.selected.collectAsState()
    val profiles by controller.profiles.collectAsState()
    val pings by controller.pings.collectAsState()
    val pinging by controller.pinging.collectAsState()
    val groups by controller.proxyGroups.collectAsState()
    // down and up hold the recent speed samples as snapshot lists, so the Sparkline redraws when
    // they change.
    val down = remember { mutableStateListOf<Float>() }
    val up = remember { mutableStateListOf<Float>() }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val connected = state is VpnState.Connected
    // The effect restarts when traffic or connected changes, so one sample is added per new
    // traffic value, not per second. While disconnected both histories are emptied. After each add
    // the oldest entry is dropped once the size passes SAMPLES, capping each list at 60.
    LaunchedEffect(traffic, connected) {
        if (!connected) {
            down.clear(); up.clear()
            return@LaunchedEffect
        }
        down += traffic.downSpeed.toFloat(); up += traffic.upSpeed.toFloat()
        if (down.size > SAMPLES) down.removeAt(0)
        if (up.size > SAMPLES) up.removeAt(0)
    }
    // The clock for the uptime ticks each second while connected.
    LaunchedEffect(connected) {
        // now is refreshed at once, so uptime never starts from a stale value. The loop runs on
        // the connected value this effect captured; when connected changes, the effect is
        // cancelled and restarted, which ends the loop. While disconnected it sets now once and
        // stops.
        now = System.currentTimeMillis()
        while (connected) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // Finds the first profile containing the selected id, then the server inside it; if an id
    // occurs in several profiles, the first profile wins. An unknown or null selection leaves both
    // profile and server null.
    val profile = profiles.firstOrNull { p -> p.servers.any { it.id == selected } }
    val server = profile?.servers?.firstOrNull { it.id == selected }
    // ping is the stored milliseconds for the server, or null with no server or no ping yet.
    // pinging is true only when a server exists and its id is in the pinging set.
    return HomeModel(
        state = state,
        orb = OrbState.of(state),
        traffic = traffic,
        server = server,
        profile = profile,
        ping = server?.let { pings[it.id]?.ms },
        pinging = server?.id in pinging,
        now = now,
        down = down,
        up = up,
        mihomoGroups = groups.size,
    )
}

/**
 * This cap also sets the Sparkline's x step, so the chart always spans 60 slots however many
 * samples exist.
 */
private const val SAMPLES = 60

/** The selected server (flag, name, profile) with its ping and a re-ping button; a click opens Servers. */
@Composable
private fun ServerCard(m: HomeModel, onOpen: () -> Unit, onPing: (Server) -> Unit, modifier: Modifier) {
    val c = Ghost.colors
    GlassCard(modifier, onClick = onOpen) {
        val server = m.server
        // With no selected server the card still opens Servers on click, but shows only a prompt.
        if (server == null) {
            Text(tr("Выбери сервер"), color = c.ink2)
            return@GlassCard
        }
        // titleOf splits the display into an optional flag, a title and an optional subtitle, with
        // the profile name passed as context.
        val t = titleOf(server, m.profile?.name)
        Row(verticalAlignment = Alignment.CenterVertically) {
            t.flag?.let { Text(it, style = MaterialTheme.typography.headlineMedium); Spacer(Modifier.width(12.dp)) }
            Column(Modifier.weight(1f)) {
                Text(t.title, color = c.ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                t.subtitle?.let { Text(it, color = c.ink3, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
            }
            // A spinner replaces the ping while a ping is running for this server.
            if (m.pinging) {
                CircularProgressIndicator(Modifier.size(18.dp), color = c.accent, strokeWidth = 2.dp)
            } else {
                // No stored ping gives "—", a positive value gives "N мс" in the ok colour (e.g.
                // 42 → "42 мс"), and zero or below means no response.
                val ms = m.ping
                Text(
                    when {
                        ms == null -> "—"
                        ms > 0 -> tr("{0} мс", ms)
                        else -> tr("нет ответа")
                    },
                    color = if (ms != null && ms > 0) c.ok else c.ink3,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The refresh bubble re-pings only this server; the rest of the card opens Servers.
            IconBubble(Icons.Rounded.Refresh, onClick = { onPing(server) }, size = 34.dp)
        }
    }
}

@Composable
private fun TrafficCard(m: HomeModel, since: Long, modifier: Modifier) {
    // Shows the current speeds, uptime as now − since, session totals and the speed history. since
    // is compared with currentTimeMillis, so it must be epoch milliseconds.
    val c = Ghost.colors
    GlassCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr("↓ {0}/с", Format.bytes(m.traffic.downSpeed)), color = c.accent, fontWeight = FontWeight.SemiBold)
                Text(tr("↑ {0}/с", Format.bytes(m.traffic.upSpeed)), color = c.ink2)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(tr("В сети {0}", uptime(m.now - since)), color = c.ink)
                Text(
                    tr("Всего ↓ {0} · ↑ {1}", Format.bytes(m.traffic.downTotal), Format.bytes(m.traffic.upTotal)),
                    color = c.ink3, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // heightIn(min = 40) followed by height(40) leaves the chart a fixed 40dp tall.
        Sparkline(m.down, m.up, c.accent, c.ink3, Modifier.fillMaxWidth().heightIn(min = 40.dp).height(40.dp))
    }
}

/** h:mm:ss (or m:ss under an hour). */
private fun uptime(ms: Long): String {
    // Milliseconds are floored to whole seconds and a negative span becomes 0. For example, 3 725
    // 000 ms → 3725 s → "1:02:05", and 125 000 ms → "2:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The recent download and upload speeds as two lines scaled to the larger peak. */
@Composable
private fun Sparkline(down: List<Float>, up: List<Float>, downColor: Color, upColor: Color, modifier: Modifier) {
    Canvas(modifier) {
        // The peak is at least 1, so the division below never divides by zero. Both lines share
        // one peak, so their heights can be compared.
        val peak = maxOf(down.maxOrNull() ?: 0f, up.maxOrNull() ?: 0f, 1f)
        // Upload is drawn first, so the download line lies on top where they cross.
        for ((list, color) in listOf(up to upColor, down to downColor)) {
            // A line needs two points, so a list with fewer is skipped.
            if (list.size < 2) continue
            // The step depends on SAMPLES, not on list.size, so a short history covers only part
            // of the width.
            val step = size.width / (SAMPLES - 1)
            // x0 right-aligns the series so the newest sample sits at the right edge: width 590 px
            // gives step 10, and 11 samples start at 590 − 100 = 490.
            val x0 = size.width - step * (list.size - 1)
            val path = Path()
            list.forEachIndexed { i, v ->
                val p = Offset(x0 + step * i, size.height * (1f - v / peak))
                // y maps 0 to the bottom and the peak to the top; the first point starts the path
                // and the rest extend it.
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            drawPath(path, color, style = Stroke(2.dp.toPx()))
        }
    }
}

@Composable
private fun SubscriptionCard(profile: Profile, now: Long, modifier: Modifier) {
    val c = Ghost.colors
    // Returns before drawing anything when the profile has no subscription info.
    val info = profile.info ?: return
    GlassCard(modifier) {
        Text(profile.name, color = c.ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            if (info.unlimitedTraffic) tr("Использовано {0} · без лимита", Format.bytes(info.used))
            else tr("Использовано {0} из {1}", Format.bytes(info.used), Format.bytes(info.total)),
            color = c.ink2,
        )
        // The bar is the used fraction, e.g. 3 GB of 10 GB → 0.3; GlowBar clamps it to 0..1.
        if (!info.unlimitedTraffic) GlowBar(info.used.toFloat() / info.total, c.accent, Modifier.padding(top = 6.dp))
        info.pools.forEach { pool ->
            Text(tr("{0}: {1} из {2}", pool.title, Format.bytes(pool.used), Format.bytes(pool.total)), color = c.ink3,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
        if (!info.unlimitedTime) {
            // expire is in seconds, so it is scaled to milliseconds. Integer division truncates
            // toward zero: 1.5 days left shows 1, and half a day past expiry gives 0, so "осталось
            // 0" shows until a full day has passed. Under 3 days the line turns to the warn
            // colour.
            val days = ((info.expire * 1000 - now) / 86_400_000L).toInt()
            val date = Format.date(info.expire * 1000)
            Text(
                if (days < 0) tr("Истекла {0}", date)
                else tr("До {0} · осталось {1} {2}", date, days, Format.plural(days, tr("день"), tr("дня"), tr("дней"))),
                color = if (days < 3) c.warn else c.ink3,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** The mihomo groups with their members; a Selector's member click picks it. */
@Composable
private fun ProxyGroupsDialog(groups: List<ProxyGroupInfo>, onSelect: (String, String) -> Unit, onClose: () -> Unit) {
    val c = Ghost.colors
    // The dialog closes on a dismiss request through onClose; the card inside is capped at 480 by
    // 560dp.
    Dialog(onDismissRequest = onClose) {
        GlassCard(Modifier.widthIn(max = 480.dp).heightIn(max = 560.dp), strong = true) {
            Text(tr("Группы прокси"), color = c.ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Only the group list scrolls; the title stays in place above it.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                groups.forEach { g ->
                    Text(g.name, Modifier.padding(top = 12.dp, bottom = 4.dp), color = c.ink3, style = MaterialTheme.typography.labelLarge)
                    g.all.forEach { member ->
                        val picked = member == g.now
                        // Only groups of type "Selector" get a click handler, built from onSelect,
                        // the group and the member; members of other groups are display only.
                        Text(
                            member,
                            Modifier.fillMaxWidth()
                                .then(if (g.type == "Selector") Modifier.clickable(onClick = ProxyGroupSelect(onSelect, g, member)) else Modifier)
                                .padding(vertical = 6.dp, horizontal = 4.dp),
                            color = if (picked) c.accent else c.ink,
                            fontWeight = if (picked) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
