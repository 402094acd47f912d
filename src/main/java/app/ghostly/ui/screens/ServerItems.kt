/*
 * Adds one lazy-list row per server, each drawn by ServerRow, and marks a row favorite only when
 * its id is in the favorites set. All inputs arrive as State, so each row reads the current pings,
 * selection, pinging set and favorites while it composes. A click hands the row's server to pick.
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
 * Server rows marked as favorite when their id is in [favorites]. Each row reads its
 * [Ping] through a derived state keyed by the server id, so a ping update recomposes
 * only that row.
 */
internal fun LazyListScope.serverItems(
    servers: List<Server>,
    controller: GhostlyController,
    pick: (Server) -> Unit,
    pings: State<Map<String, Ping>>,
    selected: State<String?>,
    pinging: State<Set<String>>,
    favorites: State<Set<String>>,
) {
    // Keys are server ids, so ids must be unique within servers. The shared contentType lets the
    // list reuse row compositions across items.
    items(servers, key = { it.id }, contentType = { "server" }) { item ->
        val ping by
            remember(item.id) {
                // Keying remember on item.id rebuilds the derived state if the id changes, so a
                // row never keeps reading another server's ping.
                derivedStateOf { pings.value[item.id] }
            }
        // For example, favorites {"a"} marks only the row with id "a". A null selected id leaves
        // every row unselected.
        ServerRow(
            server = item,
            selected = item.id == selected.value,
            ping = ping,
            pinging = item.id in pinging.value,
            favorite = item.id in favorites.value,
            controller = controller,
            modifier = Modifier.animateItem(),
            false,
            onClick = { pick(item) },
        )
    }
}
