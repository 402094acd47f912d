package app.ghostly.core.sub

import java.net.URI

/** The service's own domains: the current one and the older ones links may still carry. */
object GhostlyDomains {
    const val CURRENT = "ghostly.example"
    val LEGACY = setOf("ghostlyvpn.example")

    /** Lower-case host of [url] (with its port, if any); an empty string when it has none. */
    fun hostOf(url: String): String =
        runCatching { URI(url.trim()).rawAuthority?.substringAfter('@')?.lowercase() }.getOrNull().orEmpty()

    private fun domainOf(url: String) = hostOf(url).substringBefore(':')

    private fun under(host: String, domain: String) = host == domain || host.endsWith(".$domain")

    fun isLegacy(url: String): Boolean = domainOf(url).let { h -> LEGACY.any { under(h, it) } }

    fun isOurs(url: String): Boolean = domainOf(url).let { h -> under(h, CURRENT) || LEGACY.any { under(h, it) } }

    /** [url] with a legacy domain moved to the current one (subdomains kept). */
    fun current(url: String): String {
        val host = domainOf(url)
        val old = LEGACY.firstOrNull { under(host, it) } ?: return url
        val i = url.indexOf(host, ignoreCase = true)
        return url.substring(0, i) + host.removeSuffix(old) + CURRENT + url.substring(i + host.length)
    }
}

/** The first successful attempt of [raceSubscription], its index and the ones that failed before. */
data class SubscriptionAnswer<T>(val index: Int, val value: T, val failed: Set<Int>)

/** A failed fetch; a [definitive] one (the host answered "no") wins over network failures. */
class SubscriptionException(message: String, val definitive: Boolean = false) : Exception(message)
