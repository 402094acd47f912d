/*
 * Turns a streaming HTTP traffic response into a flow of upload/download pairs, reading one line
 * at a time until the body channel ends.
 */
package app.ghostly.core.mihomo

import app.ghostly.core.jsonX

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readUTF8Line

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Reads line-delimited JSON traffic samples and emits (up, down) pairs, skipping unparsable lines. */
internal suspend fun FlowCollector<Pair<Long, Long>>.collectTraffic(response: HttpResponse) {
    val channel = response.bodyAsChannel()
    while (true) {
        // A null line means the stream has ended, which finishes the collection.
        val line = channel.readUTF8Line() ?: break
        if (line.isBlank()) continue
        // Lines that are not JSON objects are skipped instead of failing the flow.
        val obj = runCatching { jsonX.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
        // Missing or non-numeric fields count as zero, so {"up":5} emits (5, 0).
        emit(
            (obj["up"]?.jsonPrimitive?.longOrNull ?: 0L) to
                (obj["down"]?.jsonPrimitive?.longOrNull ?: 0L),
        )
    }
}
