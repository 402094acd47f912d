/*
 * Supplies the platform-specific actual lookup tables, one per resource kind, that map a resource
 * name to its resource object. Each map is built lazily on the first read of its Res extension
 * property. Collector functions fill the string and font maps, while the drawable, string-array
 * and plural maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package app.ghostly.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Keys are bare resource names. The map is exposed to callers only through the read-only Map type
 * of the property below.
 */
private val allDrawableResourcesMap: MutableMap<String, DrawableResource> by lazy {
        mutableMapOf<String, DrawableResource>()
    }

public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesMap
/**
 * The first read of Res.allStringResources runs the string collector once; later reads return the
 * same filled map.
 */
private val allStringResourcesMap: MutableMap<String, StringResource> by lazy {
        mutableMapOf<String, StringResource>().apply {
            _collectCommonMainString0Resources(this)
        }
    }

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesMap
private val allStringArrayResourcesMap: MutableMap<String, StringArrayResource> by lazy {
        mutableMapOf<String, StringArrayResource>()
    }

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesMap
private val allPluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy {
        mutableMapOf<String, PluralStringResource>()
    }

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesMap
/**
 * The first read of Res.allFontResources runs the font collector. That also forces each font's own
 * lazy delegate, so all five FontResource objects exist after that read.
 */
private val allFontResourcesMap: MutableMap<String, FontResource> by lazy {
        mutableMapOf<String, FontResource>().apply {
            _collectCommonMainFont0Resources(this)
        }
    }

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesMap

/** This build declares no string resources: the UI's strings go through tr(). */
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) = Unit
