// TEMP placeholder (drop at merge): the links helper provides the real fetcher.
package app.ghostly.core.sub

import app.ghostly.core.model.Server
import app.ghostly.core.model.SubscriptionInfo
import app.ghostly.core.vpn.PlatformInfo
import kotlinx.serialization.json.JsonObject

data class FetchedSubscription(val servers: List<Server>, val mihomo: JsonObject?, val info: SubscriptionInfo?, val title: String?)

suspend fun fetchSubscription(url: String, platform: PlatformInfo, tunnelPort: Int?): FetchedSubscription = TODO("links helper")
