package app.ghostly.core.mihomo

import kotlinx.serialization.json.JsonObject

/** A built mihomo session config plus the node picks to apply. */
data class MihomoPlan(
    /** the mihomo JSON config. */
    val config: JsonObject,
    /** normalized node links. */
    val links: String?,
    /** node picks to apply after mihomo boots. */
    val picks: List<MihomoPick>,
)
