/*
 * Makes any string usable as an HTTP header value: Cyrillic letters are transliterated via the
 * table, and other non-ASCII characters become underscores.
 */
package app.ghostly.core

// Латинизация Cyrillic → ASCII (transliteration), чтобы строку можно было передать в HTTP-заголовке.

private val cyrillic: Map<Char, String> = mapOf(
    'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
    'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
    'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
    'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
    'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    'і' to "i", 'ї' to "yi", 'є' to "ye", 'ґ' to "g", 'ў' to "u",
)

fun String.headerSafe(): String {
    val out = StringBuilder(length)
    for (c in this) {
        when {
            // Space through tilde is the printable ASCII range, copied unchanged.
            c in ' '..'~' -> out.append(c)
            else -> {
                // Lookup is by lowercase, so capitals share the table; only the first letter of a
                // transliteration is re-capitalized, so "ЩУКА" becomes "SchUKA".
                val t = cyrillic[c.lowercaseChar()]
                if (t == null) out.append('_')
                // Сохраняем регистр первой латинской буквы транслитерации (Привет→Privet, не privet).
                else if (c.isUpperCase()) out.append(t.replaceFirstChar { it.uppercaseChar() })
                else out.append(t)
            }
        }
    }
    // Only surrounding spaces are trimmed; an empty or all-space input falls back to "PC".
    return out.toString().trim().ifEmpty { "PC" }
}
