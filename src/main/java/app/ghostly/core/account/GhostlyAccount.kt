package app.ghostly.core.account

import kotlinx.serialization.Serializable

object GhostlyAccount {
    /**
     * The answer of `/sub/{id}/cabinet`: the cabinet [url] with its one-time `app` code (and a
     * `pair` code when [pair]), whether it signs in ([login]), or why not ([reason]).
     */
    @Serializable
    data class Link(
        val url: String = "",
        val login: Boolean = false,
        val pair: Boolean = false,
        val reason: String? = null,
        val bot: Boolean = false,
    )
}
