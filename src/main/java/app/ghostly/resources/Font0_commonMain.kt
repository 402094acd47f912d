/*
 * Declares five font resources, each a single TTF file under a shared path prefix. Each one is
 * held in a private Lazy, which is exposed as an extension property on Res.font. A collector
 * copies all five into a name-keyed map, which feeds the font lookup table. Reading any property
 * builds only that font's object, while running the collector builds all of them.
 */
@file:OptIn(InternalResourceApi::class)

package app.ghostly.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every item path below begins with this prefix. Res.readBytes and Res.getUri prepend the same
 * prefix to the relative paths they receive.
 */
private const val MD: String = "composeResources/app.ghostly.resources/"

@ResourceContentHash(hash = -1127040154)
private val onest_regularDelegate: Lazy<FontResource> = lazy {
    FontResource(
        id = "font:onest_regular",
        items = setOf(
            ResourceItem(setOf(), "${MD}font/onest_regular.ttf", -1, -1)
        )
    )
}

/**
 * Reads go through the private Lazy, so every read returns the same FontResource instance.
 */
public val Res.font.onest_regular: FontResource by onest_regularDelegate

@ResourceContentHash(hash = 468517915)
private val onest_semiboldDelegate: Lazy<FontResource> = lazy {
    FontResource(
        id = "font:onest_semibold",
        items = setOf(
            ResourceItem(setOf(), "${MD}font/onest_semibold.ttf", -1, -1)
        )
    )
}

public val Res.font.onest_semibold: FontResource by onest_semiboldDelegate

@ResourceContentHash(hash = 915357789)
private val onest_mediumDelegate: Lazy<FontResource> = lazy {
    FontResource(
        id = "font:onest_medium",
        items = setOf(
            ResourceItem(setOf(), "${MD}font/onest_medium.ttf", -1, -1)
        )
    )
}

public val Res.font.onest_medium: FontResource by onest_mediumDelegate

@ResourceContentHash(hash = -676963827)
private val onest_boldDelegate: Lazy<FontResource> = lazy {
    FontResource(
        id = "font:onest_bold",
        items = setOf(
            ResourceItem(setOf(), "${MD}font/onest_bold.ttf", -1, -1)
        )
    )
}

public val Res.font.onest_bold: FontResource by onest_boldDelegate

@ResourceContentHash(hash = 190482459)
private val onest_extraboldDelegate: Lazy<FontResource> = lazy {
    FontResource(
        id = "font:onest_extrabold",
        items = setOf(
            ResourceItem(setOf(), "${MD}font/onest_extrabold.ttf", -1, -1)
        )
    )
}

public val Res.font.onest_extrabold: FontResource by onest_extraboldDelegate

/**
 * Keys drop the font: prefix of each id, so "onest_bold" maps to the resource whose id is
 * "font:onest_bold". Because put overwrites a repeated key, each name holds exactly one entry.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("onest_bold", Res.font.onest_bold)
  map.put("onest_extrabold", Res.font.onest_extrabold)
  map.put("onest_medium", Res.font.onest_medium)
  map.put("onest_regular", Res.font.onest_regular)
  map.put("onest_semibold", Res.font.onest_semibold)
}
