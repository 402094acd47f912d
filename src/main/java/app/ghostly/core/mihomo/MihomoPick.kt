package app.ghostly.core.mihomo

/** Node selection for one `PUT /proxies/{group}` call. */
data class MihomoPick(
    /** selector group this pick lands in. */
    val group: String,
    /** explicit node name to select; null if none. */
    val choice: String? = null,
    /** provider the pick is drawn from; null otherwise. */
    val provider: String? = null,
    /** index of the provider; -1 if not set. */
    val providerIndex: Int = -1,
)
