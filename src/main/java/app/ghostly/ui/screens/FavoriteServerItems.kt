/*
 * Adds one lazy-list row per server, each drawn by ServerRow with favorite always true. The caller
 * passes State holders rather than plain values, so each row reads the current pings, selected id
 * and pinging set while it composes. Clicking a row hands its server to pick.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Server

/**
 * Server rows that are always shown as favorites. Each row reads its [Ping] through a
 * derived state keyed by the server id, so a ping update recomposes only that row.
 */
internal fun LazyListScope.favoriteServerItems(
    servers: List<Server>,
    controller: GhostlyController,
    pick: (Server) -> Unit,
    pings: State<Map<String, Ping>>,
    selected: State<String?>,
    pinging: State<Set<String>>,
) {
    // Keys are "fav:" + server id: a favourite also has a row in the full list, keyed by its bare
    // id, and lazy-list keys must be unique across the whole list.
    items(servers, key = { "fav:" + it.id }, contentType = { "server" }) { item ->
        val ping by
            remember(item.id) {
                // Yields null while no ping is stored for this id, and ServerRow then receives
                // null.
                derivedStateOf { pings.value[item.id] }
            }
        ServerRow(
            server = item,
            selected = item.id == selected.value,
            ping = ping,
            pinging = item.id in pinging.value,
            favorite = true,
            controller = controller,
            modifier = Modifier.animateItem(),
            onClick = { pick(item) },
        )
    }
}
