// TEMP placeholder (drop at merge): the links helper provides the real XrayConfigBuilder.
package app.ghostly.core.xray

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.Server
import kotlinx.serialization.json.JsonObject

object XrayConfigBuilder {
    fun proxyOutbound(server: Server): JsonObject? = server.outbound
    fun session(server: Server, settings: AppSettings, appPort: Int, osHttpPort: Int, extras: List<ExtraProxy> = emptyList()): JsonObject = TODO("links helper")
    fun probe(server: Server, socksPort: Int): JsonObject = TODO("links helper")
}
