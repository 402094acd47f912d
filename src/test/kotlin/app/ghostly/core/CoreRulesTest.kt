/*
 * Tests the core rules as pure functions with fixed inputs and a fixed clock: latency settling,
 * failover ranking, favourite cycling, header text and pool guessing. A few tests reach real
 * resources: the profile store writes to a temporary directory, quality reports post to a local
 * HttpServer chosen through a system property, and the subscription race runs coroutines under
 * runBlocking. The srv helper builds every server the ranking tests need.
 */
package app.ghostly.core

import app.ghostly.core.model.POOL_RESERVE
import app.ghostly.core.model.POOL_WL
import app.ghostly.core.model.POOL_WL2
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.model.guessPool
import app.ghostly.core.store.FileStore
import app.ghostly.core.store.ProfileProtector
import app.ghostly.core.store.ProfileStore
import app.ghostly.core.sub.SubscriptionException
import app.ghostly.core.sub.raceSubscription
import app.ghostly.core.telemetry.QualityReports
import app.ghostly.core.vpn.Failover
import app.ghostly.core.vpn.Latency
import app.ghostly.core.vpn.QuickSwitch
import app.ghostly.core.xray.ServerAddressPin
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CoreRulesTest {
    /**
     * Every server is vless on port 443, and the host defaults to the id plus ".example", so only
     * servers given an explicit host share one.
     */
    private fun srv(id: String, name: String, host: String? = "$id.example", auto: Boolean = false, prio: Int = 0) =
        Server(id = id, name = name, protocol = "vless", host = host, port = 443, isAuto = auto, autoPriority = prio)

    @Test
    fun latencySettlesOnTheLowerMedianOfAnsweredSamples() {
        // Zero and negative samples count as unanswered. Here 0 is dropped, 30, 40 and 50 remain
        // and the middle is 40; with two samples, 30 and 40, the lower one, 30, wins; with no
        // answered sample the result is -1.
        assertEquals(40L, Latency.settle(listOf(0L, 40L, 30L, 50L)))
        assertEquals(30L, Latency.settle(listOf(30L, 40L)))
        assertEquals(-1L, Latency.settle(listOf(0L, -1L)))
    }

    @Test
    fun failoverRanksAwayFromTheDeadHostAndCountry() {
        val now = 1_000_000L
        val failed = srv("f", "🇩🇪 Berlin", host = "de.example")
        val sameHost = srv("a", "🇳🇱 Amsterdam", host = "DE.example")
        val sameCountry = srv("b", "🇩🇪 Frankfurt")
        val fresh = srv("c", "🇫🇮 Helsinki")
        val slow = srv("d", "🇸🇪 Stockholm")
        val penalized = srv("e", "🇵🇱 Warsaw")
        val auto = srv("s", "Smart", auto = true)
        // Only c, d and b have pings; b's is the fastest but is measured at now, while c and d are
        // one second old.
        val pings = mapOf("c" to Ping(80, now - 1000), "d" to Ping(300, now - 1000), "b" to Ping(20, now))
        val order = Failover.rank(
            listOf(failed, sameHost, sameCountry, fresh, slow, penalized, auto), failed, pings, mapOf("e" to now - 5000), now,
        )
        // The failed server, the auto server and the penalized e are left out. Other countries
        // come first by ping, c at 80 then d at 300; b follows because it shares the failed
        // server's flag; a comes last because its host matches the failed one ignoring case, even
        // though its country differs.
        assertEquals(listOf("c", "d", "b", "a"), order.map { it.id })
        assertEquals("🇫🇮", Failover.country(fresh))
        assertNull(Failover.country(srv("x", "No flag")))
        // An expired penalty no longer counts.
        assertEquals(emptyMap(), Failover.active(mapOf("e" to now - Failover.PENALTY_MS), now))
    }

    @Test
    fun quickSwitchStepsThroughFavouritesAndWraps() {
        val order = listOf("a", "b", "c", "d")
        // From a the next favourite in list order is c, and from c it wraps back to a. From b,
        // which is not a favourite, the answer is a, the first favourite in the list, not the one
        // after b.
        assertEquals("c", QuickSwitch.next(order, setOf("a", "c"), "a"))
        assertEquals("a", QuickSwitch.next(order, setOf("a", "c"), "c"))
        assertEquals("a", QuickSwitch.next(order, setOf("a", "c"), "b"))
        // With only the current server as a favourite, or none, there is nowhere to switch to.
        assertNull(QuickSwitch.next(order, setOf("a"), "a"))
        assertNull(QuickSwitch.next(order, emptySet(), "a"))
    }

    @Test
    fun profileStoreKeepsPlainAndSealedListsAndRecoversAnUnopenableOne() {
        val dir = Files.createTempDirectory("ghostly-store").toString()
        val list = listOf(Profile("p1", "Sub", url = "https://x.example/s", servers = listOf(srv("a", "🇩🇪 A"))))
        // A null protector saves and loads the list as plain text.
        ProfileStore(FileStore(dir), null).save(list)
        assertEquals(list, ProfileStore(FileStore(dir), null).load())
        val xor = object : ProfileProtector {
            override val scheme = "xor"
            // XOR with one fixed byte is its own inverse, so open just calls seal again.
            override fun seal(plaintext: ByteArray) = plaintext.map { (it.toInt() xor 0x5a).toByte() }.toByteArray()
            override fun open(ciphertext: ByteArray) = seal(ciphertext)
        }
        // A plain file is sealed on the first load with a protector.
        assertEquals(list, ProfileStore(FileStore(dir), xor).load())
        // The sealed file is a JSON string whose text starts with the version and the protector's
        // scheme name.
        assertTrue(FileStore(dir).readText("profiles.json")!!.startsWith("\"ghostly-profiles-v1:xor:"))
        assertEquals(list, ProfileStore(FileStore(dir), xor).load())
        // Without the key the sealed list is kept aside and the app starts empty.
        assertFailsWith<IllegalArgumentException> { ProfileStore(FileStore(dir), null).load() }
        // loadOrRecover returns an empty list where load throws, and moves the sealed text into
        // profiles.recovery.json.
        assertEquals(emptyList(), ProfileStore(FileStore(dir), null).loadOrRecover())
        assertTrue(FileStore(dir).readText("profiles.recovery.json")!!.contains("ghostly-profiles-v1:xor:"))
    }

    @Test
    fun qualityReportsUploadAFullBatchWithTheWireNames() {
        val bodies = ArrayBlockingQueue<String>(4)
        // Port 0 lets the OS pick a free port; each request body is queued and answered with 204
        // and no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext(QualityReports.PATH) { ex ->
                bodies += ex.requestBody.readBytes().decodeToString()
                ex.sendResponseHeaders(204, -1); ex.close()
            }
            start()
        }
        // The live server is listed second, after an address on port 1, and the batch still
        // reaches it.
        System.setProperty("ghostly.reports", "http://127.0.0.1:1,http://127.0.0.1:${server.address.port}")
        try {
            val reports = QualityReports(CoroutineScope(Dispatchers.IO), "1.2.3", "Linux", { true }, { 5_000_000L })
            // One event short of BATCH must not upload; the 300 ms wait gives a premature upload
            // time to show up.
            repeat(QualityReports.BATCH - 1) { reports.record("connect", "🇩🇪 Berlin", "vless", 120, "wifi", "xray") }
            runBlocking { delay(300) }
            assertNull(bodies.poll())
            // The BATCH-th event sends all events in one body.
            reports.record("connect", "🇩🇪 Berlin", "vless", -1, "wifi", "xray")
            val body = Json.parseToJsonElement(bodies.poll(10, TimeUnit.SECONDS)!!).jsonObject
            assertEquals("1.2.3", body["app"]!!.jsonPrimitive.content)
            val events = body["events"]!!.jsonArray
            assertEquals(QualityReports.BATCH, events.size)
            val last = events.last().jsonObject
            // A latency of -1 goes out as ok false and ms 0, and the clock value 5,000,000 goes
            // out as at 5000.
            assertEquals(listOf("connect", "🇩🇪 Berlin", "vless", "false", "0", "5000"),
                listOf("t", "s", "p", "ok", "ms", "at").map { last[it]!!.jsonPrimitive.content })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serverAddressPinSwapsDomainsAndKeepsTheName() {
        val config = Json.parseToJsonElement(
            """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"de.example","port":443}]},
               "streamSettings":{"network":"ws","security":"tls","wsSettings":{"path":"/w"}}},
               {"protocol":"trojan","settings":{"servers":[{"address":"1.2.3.4","port":443}]}},
               {"protocol":"freedom","tag":"direct"}]}""",
        ).jsonObject
        assertEquals(setOf("de.example"), ServerAddressPin.names(config))
        // The domain is replaced by the pinned IP and kept as serverName; the IP address already
        // in the trojan outbound stays as it is.
        val pinned = ServerAddressPin.apply(config, mapOf("de.example" to "9.9.9.9")).toString()
        assertTrue("\"address\":\"9.9.9.9\"" in pinned && "\"serverName\":\"de.example\"" in pinned, pinned)
        assertTrue("1.2.3.4" in pinned)
        // With an empty map the config comes back equal to the input.
        assertEquals(config, ServerAddressPin.apply(config, emptyMap()))
    }

    @Test
    fun subscriptionRaceTakesTheFirstSuccessAndPrefersADefinitiveFailure() = runBlocking {
        // The 50 ms source wins over the 300 ms one; the failed source is reported by its index,
        // 1.
        val answer = raceSubscription(listOf(
            suspend { delay(300); "slow" },
            suspend { throw java.io.IOException("down") },
            suspend { delay(50); "fast" },
        ))
        assertEquals(2, answer.index)
        assertEquals("fast", answer.value)
        assertEquals(setOf(1), answer.failed)
        // When every source fails, the definitive SubscriptionException is thrown even though it
        // fails later than the IOException.
        val e = assertFailsWith<SubscriptionException> {
            raceSubscription(listOf(
                suspend { throw java.io.IOException("down") },
                suspend { delay(50); throw SubscriptionException("gone", definitive = true) },
            ))
        }
        assertEquals("gone", e.message)
    }

    @Test
    fun headersAndPoolsAreReadFromNames() {
        // Cyrillic is spelled in Latin letters and the check mark becomes an underscore; a blank
        // name falls back to PC.
        assertEquals("Privet, SchUKA _", "Привет, ЩУКА ✓".headerSafe())
        assertEquals("PC", "   ".headerSafe())
        // Pools are guessed from words in the display name; a plain city name matches none.
        assertEquals(POOL_RESERVE, guessPool("Резерв 2 · Может не работать"))
        assertEquals(POOL_WL, guessPool("🇷🇺 Белый список"))
        assertEquals(POOL_WL2, guessPool("LTE hysteria"))
        assertNull(guessPool("🇩🇪 Berlin"))
        assertTrue(srv("w", "Whitelist 1").isWhitelist)
    }
}
