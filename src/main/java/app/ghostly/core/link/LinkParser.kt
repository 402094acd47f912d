// TEMP placeholder (drop at merge): the links helper provides the real LinkParser.
package app.ghostly.core.link

import app.ghostly.core.model.ProfileContent

object LinkParser {
    val XRAY_ONLY: Set<String> = emptySet()
    fun parse(text: String): ProfileContent = TODO("links helper")
}
