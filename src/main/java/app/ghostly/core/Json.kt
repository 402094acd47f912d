package app.ghostly.core

import kotlinx.serialization.json.Json

/** The shared Json: replies and saved files may carry keys this build doesn't know. */
val jsonX: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    coerceInputValues = true
}
