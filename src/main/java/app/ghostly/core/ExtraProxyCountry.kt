/*
 * Picks a failover server of the same connection kind. Each server is reduced to a ConnectionKind
 * read from the Xray outbound that XrayConfigBuilder builds for it, with the raw Server fields
 * filling any missing value, and candidates match only when all six fields are equal.
 */
package app.ghostly.core

import app.ghostly.core.model.Server
import app.ghostly.core.xray.XrayConfigBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Цель для «Другая страна»: возвращает первый сервер из [candidates], чей признак подключения
 * совпадает с признаком текущего ([current]) (см. [connectionKind]).
 *
 * Если в [candidates] нет такого сервера — возвращает null.
 */
fun extraProxyCountryTarget(current: Server, candidates: List<Server>): Server? {
    val kind = connectionKind(current)
    // Candidate order decides: the first equal kind wins and later candidates are not examined.
    return candidates.firstOrNull { connectionKind(it) == kind }
}

/**
 * Yields null when the object is null, the key is absent, or its value is an object or array
 * rather than a primitive.
 */
private fun JsonObject?.text(key: String): String? = (this?.get(key) as? JsonPrimitive)?.content

/**
 * Признак подключения: читается из сгенерированного outbound `XrayConfigBuilder.proxyOutbound(server)`,
 * а там, где в нём нет нужного поля (или outbound'а нет вовсе), — из сырых полей `server.*`.
 * `flow` берётся у первого пользователя (`settings.vnext[0].users` либо `settings.users`).
 */
private fun connectionKind(server: Server): ConnectionKind {
    val out = XrayConfigBuilder.proxyOutbound(server)
    val ss = out?.get("streamSettings") as? JsonObject
    val vnext = (((out?.get("settings") as? JsonObject))?.get("vnext") as? JsonArray)
        ?.firstOrNull() as? JsonObject
    // Only the first vnext entry and its first user count; the flat settings.users list is used
    // when vnext has no users array.
    val user = ((vnext?.get("users") ?: (out?.get("settings") as? JsonObject)?.get("users")) as? JsonArray)
        ?.firstOrNull() as? JsonObject
    return ConnectionKind(
        protocol = (out.text("protocol") ?: server.protocol).lowercase(),
        // Отсутствующий transport считаем "tcp"; "raw" — синоним TCP, сводим его к "tcp".
        network = when (val n = (ss.text("network") ?: server.transport ?: "tcp").lowercase()) {
            "raw" -> "tcp"
            else -> n
        },
        // Приводим к нижнему регистру, чтобы REALITY/reality и TLS/tls совпадали.
        security = (ss.text("security") ?: server.security ?: "none").lowercase(),
        // flow отделяет «голый TLS» от Vision; если его нет — пустая строка.
        flow = (user.text("flow") ?: "").lowercase(),
        whitelist = server.isWhitelist,
        reserve = server.isPublicReserve,
    )
}
