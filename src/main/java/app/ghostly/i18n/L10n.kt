/*
 * Holds the active UI language and translation map as Compose state, so anything that reads them
 * recomposes when load or install replaces them. load turns a setting into a supported code and
 * reads that code's JSON resource into a map. lookup and plural then read that map and return the
 * Russian key when it has no translation. Russian needs no file because the keys are already
 * Russian.
 */
package app.ghostly.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.intl.Locale
import app.ghostly.resources.Res
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Supported UI languages with their native names and flags, plus the active
 * translation dictionary keyed by the Russian source strings.
 */
object L10n {
    /**
     * resolve maps any code not listed here to "en". load reads files/i18n/<code>.json for every
     * listed code except "ru".
     */
    val SUPPORTED = listOf("ru", "en", "uk", "be", "kk", "uz", "fa", "ar", "tr", "zh", "es", "pt", "de", "fr", "hi", "id")
    private val RTL = setOf("fa", "ar")
    private val SLAVIC_PLURALS = setOf("ru", "uk", "be")

    val NATIVE_NAMES = mapOf(
        "ru" to "Русский", "en" to "English", "uk" to "Українська", "be" to "Беларуская",
        "kk" to "Қазақша", "uz" to "Oʻzbekcha", "fa" to "فارسی", "ar" to "العربية",
        "tr" to "Türkçe", "zh" to "中文", "es" to "Español", "pt" to "Português",
        "de" to "Deutsch", "fr" to "Français", "hi" to "हिन्दी", "id" to "Bahasa Indonesia",
    )

    val FLAGS = mapOf(
        "ru" to "🇷🇺", "en" to "🇬🇧", "uk" to "🇺🇦", "be" to "🇧🇾", "kk" to "🇰🇿",
        "uz" to "🇺🇿", "fa" to "🇮🇷", "ar" to "🇸🇦", "tr" to "🇹🇷", "zh" to "🇨🇳",
        "es" to "🇪🇸", "pt" to "🇧🇷", "de" to "🇩🇪", "fr" to "🇫🇷", "hi" to "🇮🇳", "id" to "🇮🇩",
    )

    /**
     * Derived from language on each read, so it follows every load or install.
     */
    val isRtl: Boolean get() = language in RTL

    /**
     * Only load and install change it.
     */
    var language by mutableStateOf("ru")
        private set

    private var dict by mutableStateOf<Map<String, String>>(emptyMap())

    /** Blank or "system" resolves to the platform locale; languages that are not
     *  supported fall back to English. */
    fun resolve(setting: String): String {
        // For example, a blank setting on a German device gives "de", "DE" gives "de", and "it"
        // falls through to "en".
        val sys = (if (setting.isBlank() || setting == "system") Locale.current.language else setting).lowercase()
        return if (sys in SUPPORTED) sys else "en"
    }

    suspend fun load(setting: String) {
        val lang = resolve(setting)
        if (lang == "ru") {  // source language — the keys themselves
            dict = emptyMap()
            language = lang
            return
        }
        // A missing file, invalid JSON, a non-object root or any non-primitive value fails the
        // whole read. The result is an empty map, so every lookup returns its Russian key.
        val map = runCatching {
            (Json.parseToJsonElement(Res.readBytes("files/i18n/$lang.json").decodeToString()) as JsonObject)
                .mapValues { it.value.jsonPrimitive.content }
        }.getOrDefault(emptyMap())
        dict = map
        language = lang
    }

    /** Keys missing or empty in the active locale fall back to the Russian source
     *  string; a locale file that fails to load leaves an empty dictionary. */
    internal fun lookup(ru: String): String = dict[ru]?.takeIf { it.isNotEmpty() } ?: ru

    /**
     * Sets both values directly, without resolving lang or reading any resource.
     */
    internal fun install(lang: String, entries: Map<String, String>) {
        dict = entries
        language = lang
    }

    /** Picks the plural form for [n] and translates it. */
    fun plural(n: Long, one: String, few: String, many: String): String = lookup(
        when (language) {
            in SLAVIC_PLURALS -> {
                // Worked values: 21 gives one, 12 and 111 give many, 23 gives few, and 0 gives
                // many.
                val mod10 = n % 10
                val mod100 = n % 100
                when {
                    mod10 == 1L && mod100 != 11L -> one
                    mod10 in 2..4 && mod100 !in 12..14 -> few
                    else -> many
                }
            }
            // Other languages: `one` for exactly 1, `many` otherwise.
            else -> if (n == 1L) one else many
        }
    )
}
