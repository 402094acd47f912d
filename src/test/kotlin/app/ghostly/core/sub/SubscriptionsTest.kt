package app.ghostly.core.sub

import app.ghostly.core.vpn.AppEntry
import app.ghostly.core.vpn.KillSwitch
import app.ghostly.core.vpn.NetType
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.TcpTuning
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

private object TestPlatform : PlatformInfo {
    override val dataDir = "build"
    override val hwid = "hw-1"
    override val os = "Linux"
    override val osVersion = "6.1"
    override val appVersion = "1.0.0"
    override val deviceModelHeader = "Тест PC"
    override val isDesktop = true
    override val tcpTuning: TcpTuning? = null
    override var killSwitch: KillSwitch? = null
    override fun networkType() = NetType.UNKNOWN
    override fun openUrl(url: String) {}
    override fun copyToClipboard(text: String) {}
    override fun share(text: String) {}
    override fun playAmbient(wav: ByteArray, volume: Float) {}
    override fun stopAmbient() {}
    override suspend fun pickAppFile(title: String): String? = null
    override suspend fun resolveAppPath(path: String): String? = null
    override fun installedApps() = emptyList<AppEntry>()
    override suspend fun icmpPing(host: String, timeoutMs: Int): Long? = null
    override suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Long? = null
}

class SubscriptionsTest {
    @Test
    fun fetchReadsUserinfoTitleAndServersFromTheHost() {
        val host = ProcessBuilder("python3", "stubs/hosts.py", "--port", "0").redirectErrorStream(true).start()
        try {
            val port = host.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
            runBlocking {
                val demo = fetchSubscription("http://127.0.0.1:$port/sub/demo", TestPlatform, null)
                assertEquals(6, demo.servers.size)
                assertEquals("Ghostly Demo", demo.title)
                val info = assertNotNull(demo.info)
                assertEquals(1073741824L, info.upload)
                assertEquals(107374182400L, info.total)
                assertTrue(info.download >= 12884901888L && info.expire > 0)
                val b64 = fetchSubscription("http://127.0.0.1:$port/sub/demo?flag=base64", TestPlatform, null)
                assertEquals(demo.servers, b64.servers)
                assertNotNull(fetchSubscription("http://127.0.0.1:$port/sub/mihomo", TestPlatform, null).mihomo)
                val e = assertFailsWith<SubscriptionException> {
                    fetchSubscription("http://127.0.0.1:$port/sub/none", TestPlatform, null)
                }
                assertTrue(e.definitive)
            }
        } finally {
            host.destroy()
        }
    }
}
