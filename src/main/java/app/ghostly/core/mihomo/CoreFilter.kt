/*
 * Decides which parts of a profile each core can run, and swaps in a stashed alternative payload
 * when the current one does not fit. visibleFor filters servers per core. forCore uses visibleFor
 * to choose between the live content and the stash. withFetched fills the stash when a fetch
 * changes whether Mihomo config is present.
 */
package app.ghostly.core.mihomo

import app.ghostly.core.link.LinkParser
import app.ghostly.core.model.CoreType
import app.ghostly.core.model.Profile
import app.ghostly.core.model.ProfileContent
import app.ghostly.core.model.Server

import kotlinx.serialization.json.JsonObject

/**
 * Returns null when filtering leaves nothing usable; a profile with no servers at all still passes
 * as an unchanged copy, except for XRAY when Mihomo config exists.
 */
fun Profile.visibleFor(core: CoreType): Profile? = when (core) {
    CoreType.XRAY -> if (mihomo != null) null
    else servers.filter { it.config != null || it.outbound != null }
        .takeIf { servers.isEmpty() || it.isNotEmpty() }?.let { copy(servers = it) }
    // Drops raw-config servers and link servers with an XRAY_ONLY protocol, so three servers with
    // one raw config yield a two-server copy.
    CoreType.MIHOMO -> servers.filter { it.config == null && (it.link == null || it.protocol !in LinkParser.XRAY_ONLY) }
        .takeIf { servers.isEmpty() || it.isNotEmpty() }?.let { copy(servers = it) }
}

/** Returns a profile whose servers/mihomo content match [core], stashing/restoring payloads as needed. */
fun Profile.forCore(core: CoreType): Profile {
    stash ?: return this
    val other = stash
    return when {
        // The swapped profile is kept only if it fits the core; otherwise the original is
        // returned, so the stash is never lost.
        visibleFor(core) != null -> this
        else -> copy(
            servers = other.servers,
            mihomo = other.mihomo,
            stash = ProfileContent(servers, mihomo),
        ).let { swapped -> if (swapped.visibleFor(core) != null) swapped else this }
    }
}

/** Replaces servers and Mihomo config with a fetch result, stashing the previous content when its format differs. */
fun Profile.withFetched(servers: List<Server>, mihomo: JsonObject?): Profile {
    // The stash is replaced only when Mihomo presence flips; for example, a server list refetched
    // as Mihomo config keeps the old list in the stash.
    val strayMismatch = (this.mihomo != null) != (mihomo != null)
    return copy(
        servers = servers,
        mihomo = mihomo,
        stash = if (strayMismatch) {
            ProfileContent(this.servers, this.mihomo)
        } else {
            stash
        },
    )
}
