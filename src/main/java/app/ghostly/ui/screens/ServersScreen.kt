/*
 * The Servers tab: favourites, then each profile's servers (the active profile first), the mihomo
 * selector groups while connected through mihomo, sorting, pings, refresh and "+" to add a
 * subscription or links. A profile header opens that subscription's page.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.ghostly.core.GhostlyController
import app.ghostly.core.mihomo.ProxyGroupInfo
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.model.SubscriptionInfo
import app.ghostly.core.vpn.Failover
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.ServerTitle
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Chip
import app.ghostly.ui.components.Field
import app.ghostly.ui.components.GlassCard
import app.ghostly.ui.components.GlowBar
import app.ghostly.ui.components.Icon
import app.ghostly.ui.components.IconBubble
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Radius
import app.ghostly.ui.components.Segmented
import app.ghostly.ui.components.SoftButton
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.appear
import app.ghostly.ui.components.hoverSound
import app.ghostly.ui.theme.Ghost
import kotlinx.coroutines.launch

/**
 * Page state holds the id of the open profile, or null for the list. The nav object is remembered
 * once, so its open and add callbacks keep the same identity across recompositions. The list
 * reaches the page and the dialog only through these callbacks.
 */
@Composable
fun ServersScreen(controller: GhostlyController, modifier: Modifier = Modifier) {
    var page by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    val nav = remember { SubscriptionNav(open = { page = it }, add = { adding = true }) }
    // Copied into a local value because a delegated var cannot be smart-cast, so the null check
    // would not narrow page itself.
    val open = page
    if (open == null) ServerList(controller, nav, modifier)
    else SubscriptionPage(controller, open, onBack = { page = null }, modifier)
    // The add dialog is drawn over whichever of the two views is showing, so "+" works from the
    // list and is not cleared by opening a page.
    if (adding) AddSubscriptionDialog(controller, onClose = { adding = false })
}

/**
 * The pings, selected, pinging and favorites states are kept as State handles rather than
 * unwrapped with by. Each is read only where its value is needed, and three of them are passed on
 * as handles. Profiles and groups are unwrapped, so any change to them recomposes the whole list.
 */
@Composable
private fun ServerList(controller: GhostlyController, nav: SubscriptionNav, modifier: Modifier) {
    val profiles by controller.profiles.collectAsState()
    val pings = controller.pings.collectAsState()
    val selected = controller.selected.collectAsState()
    val pinging = controller.pinging.collectAsState()
    val favorites = controller.favorites.collectAsState()
    val groups by controller.proxyGroups.collectAsState()
    var sort by remember { mutableStateOf(Sort.LIST) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val pick: (Server) -> Unit = controller::select
    // Servers of every profile in one list; the ping-all button pings exactly this list.
    val all = profiles.flatMap { it.servers }
    // Read only when they order the list: otherwise a ping recomposes just its row.
    val order = if (sort == Sort.PING) pings.value else emptyMap()
    // Favourites are taken from all servers and deduplicated by id, keeping the first occurrence.
    // A favourite whose id appears in two profiles is therefore listed once here, then sorted like
    // the profile sections.
    val favs = sorted(all.filter { it.id in favorites.value }.distinctBy { it.id }, sort, order)
    // Null when nothing is selected or the selected server belongs to no known profile; no header
    // is then marked active.
    val active = selected.value?.let(controller::profileOf)?.id
    // One Cascade is shared by the group cards and profile headers. Each appear modifier takes
    // cascade.next() in the order those items are composed.
    val cascade = Cascade()

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys are prefixed ("group:", "profile:") so a group and a profile with the same name or
        // id cannot produce equal keys; LazyColumn requires unique keys.
        item(key = "head") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("Серверы"), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, color = Ghost.colors.ink)
                    // The spinner shows while a refresh runs or while any server has a ping in
                    // flight.
                    if (refreshing || pinging.value.isNotEmpty()) CircularProgressIndicator(Modifier.size(20.dp), Ghost.colors.accent, 2.dp)
                    IconBubble(Icons.Rounded.Speed, { controller.pingServers(all) }, Modifier.described(tr("Проверить пинг всех")))
                    IconBubble(Icons.Rounded.Refresh, {
                        // The refreshing flag ignores taps while a refresh is running. The finally
                        // block clears it even when refreshAll throws or the composition's scope
                        // is cancelled.
                        if (!refreshing) scope.launch {
                            refreshing = true
                            try { controller.refreshAll() } finally { refreshing = false }
                        }
                    }, Modifier.described(tr("Обновить подписки")))
                    IconBubble(Icons.Rounded.Add, nav.add, Modifier.described(tr("Добавить подписку")))
                }
                // Picking a sort updates the state, and the next composition rebuilds order, favs
                // and every profile's list.
                Segmented(
                    listOf(Sort.LIST to tr("По списку"), Sort.PING to tr("По пингу"), Sort.NAME to tr("По имени")),
                    sort,
                    { sort = it },
                )
            }
        }
        // Shown only when there are no profiles; Selector groups from proxyGroups can still appear
        // below it.
        if (profiles.isEmpty()) item(key = "empty") {
            Note(tr("Серверов пока нет. Нажми «+» и вставь ссылку на подписку или сервер."), Tone.ACCENT)
        }
        // Only groups whose type is "Selector" get a card; groups of other types are skipped.
        items(groups.filter { it.type == "Selector" }, key = { "group:" + it.name }) { group ->
            ProxyGroupCard(group, controller, Modifier.appear(cascade.next()))
        }
        // The favourites section sits above the profiles, so a favourite server shows twice: here
        // and again under its own profile.
        if (favs.isNotEmpty()) {
            item(key = "favorites") { Section(tr("Избранное")) }
            favoriteServerItems(favs, controller, pick, pings, selected, pinging)
        }
        // Each profile from activeProfileFirst gets a header keyed by its id, followed by its
        // servers. A header click opens that profile's page through nav.open.
        activeProfileFirst(profiles, active).forEach { p ->
            item(key = "profile:" + p.id) {
                ProfileHeader(p, p.id == active, Modifier.appear(cascade.next())) { nav.open(p.id) }
            }
            serverItems(sorted(p.servers, sort, order), controller, pick, pings, selected, pinging, favorites)
        }
    }
}

/** [servers] in the order [sort] asks: as listed, fastest first (no answer last), or by shown name. */
internal fun sorted(servers: List<Server>, sort: Sort, pings: Map<String, Ping>): List<Server> = when (sort) {
    // Returns the list unchanged, in the profile's own order.
    Sort.LIST -> servers
    // sortedBy is stable, and a missing or failed ping counts as Long.MAX_VALUE. Example: a=120 ms
    // ok, b never pinged, c=80 ms ok, d failed gives c, a, b, d, with b before d as listed.
    Sort.PING -> servers.sortedBy { s -> pings[s.id]?.takeIf { it.ok }?.ms ?: Long.MAX_VALUE }
    // Sorts on the lowercased title, with the flag stripped, so flags and letter case do not
    // affect the order.
    Sort.NAME -> servers.sortedBy { titleOf(it, null).title.lowercase() }
}

/** The server's flag, its name without the flag, and [profile] below. */
internal fun titleOf(server: Server, profile: String?): ServerTitle {
    // When Failover.country finds a flag, every occurrence of it is removed from the name and the
    // rest is trimmed. If nothing is left, for example a name that is only the flag, the full name
    // is used as the title.
    val flag = Failover.country(server)
    val name = flag?.let { server.name.replace(it, "").trim() }?.ifEmpty { null } ?: server.name
    return ServerTitle(flag, name, profile)
}

/**
 * Gives icon-only buttons a description for accessibility services.
 */
private fun Modifier.described(text: String) = semantics { contentDescription = text }

@Composable
private fun Section(text: String) {
    Text(
        text.uppercase(),
        Modifier.padding(start = 4.dp, top = 10.dp, bottom = 2.dp),
        color = Ghost.colors.ink4,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * One server: flag and name (with its profile when [showProfile]), a whitelist chip, the ping or a
 * spinner (a click re-pings it), the star and the selected mark. A click on the row runs [onClick].
 */
@Composable
fun ServerRow(
    server: Server,
    selected: Boolean,
    ping: Ping?,
    pinging: Boolean,
    favorite: Boolean,
    controller: GhostlyController,
    modifier: Modifier = Modifier,
    showProfile: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Ghost.colors
    // The profile name is looked up by server id and becomes the subtitle only when showProfile is
    // true.
    val t = titleOf(server, if (showProfile) controller.profileOf(server.id)?.name else null)
    // The selected flag goes into semantics for accessibility; the selected row is also drawn
    // strong with an accent glow.
    GlassCard(
        modifier.fillMaxWidth().semantics { this.selected = selected },
        shape = RoundedCornerShape(Radius.tile),
        padding = 12.dp,
        strong = selected,
        glow = if (selected) c.accent else null,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t.flag ?: "🌐", fontSize = 22.sp)
            Column(Modifier.weight(1f)) {
                Text(t.title, color = c.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Joins the optional profile name and the upper-cased protocol, e.g. "Main ·
                // VLESS", or just "VLESS" without a profile.
                Text(
                    listOfNotNull(t.subtitle, server.protocol.uppercase()).joinToString(" · "),
                    color = c.ink4,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
            if (ServerWhitelistSelector(server)) Chip(tr("Белый список"), Tone.ACCENT)
            // The ping cell has its own clickable, so a click on it re-pings only this server
            // instead of running the row's onClick.
            Box(
                Modifier.widthIn(min = 56.dp).clip(RoundedCornerShape(Radius.chip)).hoverSound()
                    .clickable { controller.pingServers(listOf(server)) }.padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Order matters. An in-flight ping shows the spinner even when an older result
                // exists. Null means never pinged. Otherwise the colour bands are below 150 ok,
                // 150 to 399 warn, and 400 or more bad; 150 ms is warn.
                when {
                    pinging -> CircularProgressIndicator(Modifier.size(16.dp), c.accent, 2.dp)
                    ping == null -> Text("—", color = c.ink4, style = MaterialTheme.typography.labelMedium)
                    !ping.ok -> Text(tr("нет ответа"), color = c.bad, style = MaterialTheme.typography.labelSmall)
                    else -> Text(
                        tr("{0} мс", ping.ms),
                        color = if (ping.ms < 150) c.ok else if (ping.ms < 400) c.warn else c.bad,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The star toggles the favourite by server id; its description names the action the
            // click will take.
            Icon(
                if (favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                if (favorite) tr("Убрать из избранного") else tr("В избранное"),
                Modifier.size(32.dp).clip(CircleShape).hoverSound().clickable { controller.toggleFavorite(server.id) }.padding(5.dp),
                tint = if (favorite) c.warn else c.ink3,
            )
            // The check mark is always drawn and only re-tinted, so selecting a row does not shift
            // its layout.
            Icon(
                Icons.Rounded.CheckCircle,
                null,
                Modifier.size(22.dp),
                tint = if (selected) c.accent else c.line,
            )
        }
    }
}

@Composable
private fun ProfileHeader(profile: Profile, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Ghost.colors
    GlassCard(modifier.fillMaxWidth().padding(top = 10.dp), padding = 14.dp, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(profile.name, color = c.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val count = profile.servers.size
                // Traffic text appears only when the profile has info and its traffic is not
                // unlimited, e.g. "12 серверов · 1.5 ГБ из 10.0 ГБ".
                val used = profile.info?.takeIf { !it.unlimitedTraffic }?.let { tr("{0} из {1}", Format.bytes(it.used), Format.bytes(it.total)) }
                Text(
                    listOfNotNull("$count ${Format.plural(count, tr("сервер"), tr("сервера"), tr("серверов"))}", used).joinToString(" · "),
                    color = c.ink4,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Marks the profile that holds the selected server.
            if (active) Chip(tr("Активная"), Tone.OK)
            Chevron()
        }
    }
}

/** A mihomo Selector group: its members as pills, the current one lit; a click picks that member. */
@Composable
private fun ProxyGroupCard(group: ProxyGroupInfo, controller: GhostlyController, modifier: Modifier) {
    val c = Ghost.colors
    GlassCard(modifier.fillMaxWidth(), padding = 14.dp) {
        Text(group.name, color = c.ink, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.size(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A pill is lit when it equals group.now. Its click handler is built by
            // ProxyGroupSelect from controller::selectProxy, the group and that member.
            group.all.forEach { member ->
                val on = member == group.now
                val shape = RoundedCornerShape(Radius.chip)
                Text(
                    member,
                    Modifier.clip(shape)
                        .background(if (on) c.accent.copy(alpha = 0.16f) else c.glass)
                        .border(1.dp, if (on) c.accent else c.line, shape)
                        .hoverSound()
                        .clickable(onClick = ProxyGroupSelect(controller::selectProxy, group, member))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (on) c.accent else c.ink2,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The page of one profile: name, URL, traffic, expiry and pools, refresh and delete. */
@Composable
internal fun SubscriptionPage(controller: GhostlyController, profileId: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val c = Ghost.colors
    val profiles by controller.profiles.collectAsState()
    // The profile is looked up again from the latest profiles on each composition. When it is
    // gone, for example after deletion, onBack runs from an effect rather than during composition,
    // and nothing is drawn.
    val p = profiles.firstOrNull { it.id == profileId }
    if (p == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Icons.AutoMirrored.Rounded.ArrowBack, onBack, Modifier.described(tr("Назад")))
            Spacer(Modifier.width(12.dp))
            Text(p.name, style = MaterialTheme.typography.headlineSmall, color = c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        GlassCard(Modifier.fillMaxWidth().appear(0)) {
            Text(tr("Серверов: {0}", p.servers.size), color = c.ink2)
            // An updatedAt of zero hides the line.
            if (p.updatedAt > 0) Text(tr("Обновлена {0}", Format.date(p.updatedAt, "d.MM.yyyy HH:mm")), color = c.ink4, style = MaterialTheme.typography.labelSmall)
            // Profiles without a URL skip the whole address block; the copy button copies the URL
            // and shows a toast.
            p.url?.let { url ->
                Spacer(Modifier.size(10.dp))
                Text(tr("Адрес подписки"), color = c.ink4, style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(url, Modifier.weight(1f), color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    IconBubble(Icons.Rounded.ContentCopy, { controller.platform.copyToClipboard(url); controller.toast(tr("Скопировано")) },
                        Modifier.described(tr("Скопировать")), size = 34.dp)
                }
            }
        }
        p.info?.let { SubscriptionInfoCard(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Refresh is offered only for profiles with a URL, matching the address block above.
            if (p.url != null) AccentButton(tr("Обновить"), { controller.refresh(p.id) }, icon = Icons.Rounded.Refresh)
            // Deletes, then leaves the page at once; without onBack the missing-profile check
            // would still send the user back on the next composition.
            SoftButton(tr("Удалить"), { controller.deleteProfile(p.id); onBack() }, icon = Icons.Rounded.Delete, color = c.bad)
        }
    }
}

@Composable
private fun SubscriptionInfoCard(info: SubscriptionInfo) {
    val c = Ghost.colors
    GlassCard(Modifier.fillMaxWidth().appear(1)) {
        Text(tr("Трафик"), color = c.ink4, style = MaterialTheme.typography.labelSmall)
        if (info.unlimitedTraffic) Text(tr("Безлимит, израсходовано {0}", Format.bytes(info.used)), color = c.ink)
        else {
            Text(tr("{0} из {1}", Format.bytes(info.used), Format.bytes(info.total)), color = c.ink)
            // Fill is used over total, e.g. 5 GiB of 10 GiB fills half the bar.
            GlowBar(info.used.toFloat() / info.total, c.accent, Modifier.padding(vertical = 6.dp))
        }
        Spacer(Modifier.size(8.dp))
        Text(tr("Срок"), color = c.ink4, style = MaterialTheme.typography.labelSmall)
        // expire is multiplied by 1000 because Format.date takes epoch milliseconds.
        Text(if (info.unlimitedTime) tr("Бессрочно") else tr("До {0}", Format.date(info.expire * 1000, "d.MM.yyyy")), color = c.ink)
        info.pools.forEach { pool ->
            Spacer(Modifier.size(8.dp))
            Row {
                Text(pool.title, Modifier.weight(1f), color = c.ink2)
                Text(
                    if (pool.total > 0) tr("{0} из {1}", Format.bytes(pool.used), Format.bytes(pool.total)) else Format.bytes(pool.used),
                    color = c.ink,
                )
            }
            if (pool.total > 0) GlowBar(pool.used.toFloat() / pool.total, if (pool.isWhitelist) c.ok else c.accent, Modifier.padding(vertical = 6.dp))
            // Shown only when some top-up remains.
            if (pool.topupLeftGb > 0) Text(tr("Докуплено осталось: {0} ГБ", pool.topupLeftGb), color = c.ink4, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** "+": a subscription URL, share links or a config, handed to [GhostlyController.import]. */
@Composable
private fun AddSubscriptionDialog(controller: GhostlyController, onClose: () -> Unit) {
    // The text lives as long as the dialog is composed, so it starts empty each time "+" opens it.
    var text by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) {
        GlassCard(Modifier.widthIn(max = 520.dp), strong = true) {
            Text(tr("Добавить подписку"), style = MaterialTheme.typography.titleLarge, color = Ghost.colors.ink)
            Spacer(Modifier.size(12.dp))
            Field(
                text,
                { text = it },
                label = tr("Ссылка"),
                hint = tr("Адрес подписки или ссылка на сервер (vless://, vmess://, trojan://, ss://…)"),
            )
            Spacer(Modifier.size(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                SoftButton(tr("Отмена"), onClose)
                // Disabled for blank input; on click the raw text goes to controller.import and
                // the dialog closes.
                AccentButton(tr("Добавить"), { controller.import(text); onClose() }, enabled = text.isNotBlank())
            }
        }
    }
}
