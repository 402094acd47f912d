/*
 * Builds cabinet request bodies and reads fields of cabinet replies. The readers exist as
 * extensions and as plain functions; the plain ones carry their own JVM names.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/** A JSON object from string, number and boolean values; null becomes JSON null. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
    pairs.associate { (k, v) ->
        k to when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    },
)

/** The text of a non-null value under [key], or null. */
fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

@JvmName("stringOf")
fun string(o: JsonObject, key: String): String? = o.string(key)

@JvmName("boolOf")
fun bool(o: JsonObject, key: String): Boolean? = o.bool(key)

/** The object under [key]; throws when there is none. */
@JvmName("objOf")
fun obj(o: JsonObject, key: String): JsonObject = o.getValue(key).jsonObject
