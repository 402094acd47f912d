/*
 * Translates a Russian key through L10n.lookup, then fills positional placeholders in index order.
 */
@file:JvmName("L10nKt")

package app.ghostly.i18n

/** Translate a Russian source string; the Russian key is the default output.
 *  Placeholders are positional `{0}`, `{1}`, … and are replaced by the string
 *  form of the matching argument. */
fun tr(ru: String, vararg args: Any?): String {
    var s = L10n.lookup(ru)
    // A null argument is inserted as "null".
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a.toString()) }
    return s
}
