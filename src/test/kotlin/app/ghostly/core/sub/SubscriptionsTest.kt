/*
 * Fetches subscriptions from hosts.py, which StandIn starts and finally destroys. It checks what
 * fetchSubscription reads: the title, traffic userinfo, servers from plain and Base64 bodies, a
 * mihomo config, and a definitive SubscriptionException for a missing subscription.
 */
package app.ghostly.core.sub

import app.ghostly.StandIn
import app.ghostly.TestPlatform

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SubscriptionsTest {
    @Test
    fun fetchReadsUserinfoTitleAndServersFromTheHost() {
        val host = StandIn("hosts.py")
        try {
            runBlocking {
                val demo = fetchSubscription("${host.base}/sub/demo", TestPlatform(), null)
                assertEquals(6, demo.servers.size)
                assertEquals("Ghostly Demo", demo.title)
                val info = assertNotNull(demo.info)
                // 1073741824 bytes is 1 GiB and 107374182400 is 100 GiB. download is only bounded
                // below, at 12 GiB, and expire only has to be positive.
                assertEquals(1073741824L, info.upload)
                assertEquals(107374182400L, info.total)
                assertTrue(info.download >= 12884901888L && info.expire > 0)
                val b64 = fetchSubscription("${host.base}/sub/demo?flag=base64", TestPlatform(), null)
                assertEquals(demo.servers, b64.servers)
                assertNotNull(fetchSubscription("${host.base}/sub/mihomo", TestPlatform(), null).mihomo)
                val e = assertFailsWith<SubscriptionException> {
                    fetchSubscription("${host.base}/sub/none", TestPlatform(), null)
                }
                // The missing subscription must be reported as definitive.
                assertTrue(e.definitive)
            }
        } finally {
            host.process.destroy()
        }
    }
}
