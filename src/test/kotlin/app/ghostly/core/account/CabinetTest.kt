/*
 * Drives Cabinet through password, TOTP, Telegram and subscription sign-in, registration,
 * freezing, device removal, checkout, transfer and link parsing. It runs against the account.py
 * server that StandIn starts once for the class. The companion points the ghostly.cabinet property
 * at that server before any Cabinet is built. Each test builds a fresh Cabinet on its own
 * temporary FileStore, and its IO scope is cancelled after the test. Desk records every opened URL
 * and fetches http ones on a background thread, so flows that wait for a browser visit, such as
 * Telegram confirmation, can finish. Asynchronous state is awaited through StateFlow.wait.
 */
package app.ghostly.core.account

import app.ghostly.StandIn
import app.ghostly.TestPlatform

import app.ghostly.core.store.FileStore
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The cabinet jobs through [Cabinet] as the controller builds it, against stubs/account.py. */
class CabinetTest {
    /** Stands in for the OS: opening a link fetches it, as a browser would. */
    private class Desk : TestPlatform(deviceModelHeader = "Test PC") {
        /**
         * The list is synchronized because openUrl can run on Cabinet's IO threads while the test
         * thread reads opened.
         */
        val opened: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun openUrl(url: String) {
            opened += url
            // Only http(s) URLs are fetched, on their own thread. The body is discarded and any
            // failure is swallowed by runCatching, so a visit never throws into Cabinet.
            if (url.startsWith("http")) thread { runCatching { URI(url).toURL().readBytes() } }
        }
    }

    private val desk = Desk()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These lists collect what Cabinet reports through its toast and import callbacks; imported is
     * checked in the transfer test.
     */
    private val toasts = Collections.synchronizedList(mutableListOf<String>())
    private val imported = Collections.synchronizedList(mutableListOf<String>())

    /**
     * The lambdas fill Cabinet's callbacks by position. The first records toasts, the third
     * returns sub, the fourth returns an empty set and the fifth records imported URLs. The others
     * do nothing or return null.
     */
    private fun cabinet(sub: String? = null) = Cabinet(
        desk, FileStore(Files.createTempDirectory("cab").toString()), scope, { toasts += it }, {},
        { sub }, { emptySet() }, { imported += it }, {}, { null },
    )

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Blocks until the flow holds a value accepted by ok, or fails after 15 seconds. first returns
     * at once if the current value already passes.
     */
    private fun <T> StateFlow<T>.wait(ok: (T) -> Boolean): T = runBlocking { withTimeout(15_000) { first(ok) } }

    /**
     * Casts ui to Ready, so calling it before sign-in has finished fails with a
     * ClassCastException.
     */
    private fun Cabinet.ready() = (ui.value as CabinetUi.Ready).state

    @Test
    fun passwordSignInShowsTheAccountAndLogoutSignsOut() = runBlocking {
        val cab = cabinet()
        // login returns an error message on failure and null on success. The second call passes
        // the login with surrounding spaces and still succeeds.
        assertEquals("Неверный логин или пароль", cab.login("demo", "nope"))
        assertNull(cab.login(" demo ", "demo-pass"))
        assertEquals("demo", cab.ready().account?.login)
        assertEquals(listOf("sub_demo123"), cab.ready().subs.map { it.id })
        // logout returns a Job. join waits for it so the signed-out state and the dropped session
        // are checked only after it ends.
        cab.logout().join()
        assertTrue(cab.ui.value is CabinetUi.SignedOut)
        assertFalse(cab.api.hasSession)
    }

    @Test
    fun totpStepRefusesAWrongCodeAndTakesTheRightOne() = runBlocking {
        val cab = cabinet()
        // The otp account's password is accepted but only produces a ticket for the second step,
        // and ui is not Ready yet.
        assertNull(cab.login("otp", "otp-pass"))
        assertNotNull(cab.ticket.value)
        assertFalse(cab.ui.value is CabinetUi.Ready)
        // Codes for the previous, current and next 30-second step are all excluded from the wrong
        // guess, so it cannot match a neighbouring window by chance.
        val step = System.currentTimeMillis() / 30_000
        val valid = (step - 1..step + 1).map { totp("12345678901234567890".toByteArray(), it) }
        // Uses the lowest six-digit code outside the three valid ones. The ticket survives the
        // refused code.
        assertEquals("Неверный код", cab.totp((0..999_999).map { "%06d".format(it) }.first { it !in valid }))
        assertNotNull(cab.ticket.value)
        // valid[1] is the code for the current step. Accepting it clears the ticket and signs in.
        assertNull(cab.totp(valid[1]))
        assertNull(cab.ticket.value)
        assertEquals("otp", cab.ready().account?.login)
    }

    @Test
    fun registerThenChangePassword() = runBlocking {
        val cab = cabinet()
        assertNull(cab.register("newbie", "first-pass"))
        assertEquals("newbie", cab.ready().account?.login)
        // A wrong current password fails with the code password. The right one succeeds, and the
        // new password then works after logout.
        assertEquals("password", cab.changePassword("wrong", "second-pass").code)
        assertTrue(cab.changePassword("first-pass", "second-pass").ok)
        cab.logout().join()
        assertNull(cab.login("newbie", "second-pass"))
    }

    @Test
    fun telegramSignInCompletesWhenTheLinkIsConfirmed() {
        val cab = cabinet()
        // telegram() opens a confirm link through Desk, whose fetch of it confirms the sign-in.
        // After that ui becomes Ready and the telegram flow returns to null.
        cab.telegram()
        cab.ui.wait { it is CabinetUi.Ready }
        assertTrue(desk.opened.single().contains("/tg/confirm?code="))
        cab.telegram.wait { it == null }
    }

    @Test
    fun appSubscriptionSignsInFreezesAndThisDeviceCanBeRemoved() = runBlocking {
        // A subscription URL handed in through the third callback lets open() sign in without a
        // password.
        val cab = cabinet("http://127.0.0.1:8808/sub/sub_demo123")
        cab.open()
        cab.ui.wait { it is CabinetUi.Ready }
        val sub = cab.ready().subs.single()
        // single fails unless this device appears exactly once among the subscription's devices.
        val me = sub.hw.single { it.id == cab.deviceId }
        assertTrue((cab.freeze(sub.id, Freeze.FREEZE) as FreezeResult.Done).state.frozen)
        assertFalse((cab.freeze(sub.id, Freeze.UNFREEZE) as FreezeResult.Done).state.frozen)
        // Removing this device drops it from the subscription that ready() then shows.
        assertTrue(cab.device(sub, me, "remove").ok)
        assertTrue(cab.ready().subs.single().hw.none { it.id == cab.deviceId })
    }

    @Test
    fun checkoutStaysUnpaidAndTheOrderCanBeCancelled() = runBlocking {
        val cab = cabinet()
        cab.login("demo", "demo-pass")
        val st = cab.ready()
        // Orders plan m1 with the last argument false; the balance test passes true for the same
        // parameter. Checkout opens the pay page through Desk.
        assertTrue(cab.checkout(st.plan("m1")!!, st.subs.single(), "", false).ok)
        val wait = cab.payment.wait { it != null }!!
        assertEquals(199, wait.amount)
        assertTrue(desk.opened.single().endsWith("/pay/${wait.orderId}"))
        // Gives the payment status 3.5 seconds to change. It must still read awaiting even though
        // Desk has already fetched the pay page.
        Thread.sleep(3_500)
        assertEquals("awaiting", cab.payment.value?.status)
        cab.reload()
        val order = cab.ready().orders.single { it.id == wait.orderId }
        assertTrue(order.open)
        // Cancelling the order clears payment and leaves the order no longer open after the
        // reload.
        assertTrue(cab.cancelOrder(order, false).ok)
        cab.payment.wait { it == null }
        assertFalse(cab.ready().orders.single { it.id == wait.orderId }.open)
    }

    @Test
    fun balancePaymentAndTrialAreRefused() = runBlocking {
        val cab = cabinet()
        cab.login("demo", "demo-pass")
        val st = cab.ready()
        val paid = cab.checkout(st.plan("m3")!!, st.subs.single(), "", true)
        // Paying m3 with the flag set fails with the code funds, the trial is refused, and no
        // payment is started by either call.
        assertEquals("funds" to false, paid.code to paid.ok)
        assertEquals("trial_unavailable", cab.trial().code)
        assertNull(cab.payment.value)
    }

    @Test
    fun transferredSubscriptionIsClaimedIntoTheApp() = runBlocking {
        val giver = cabinet()
        giver.login("giver", "giver-pass")
        // transfer returns a link and an error, here null. The link's xfer query parameter is the
        // code that the other account claims.
        val (link, err) = giver.transfer(giver.ready().subs.single())
        assertNull(err)
        val taker = cabinet()
        taker.register("taker", "taker-pass")
        assertTrue(taker.claimTransfer(CabinetApi.queryParam(link!!, "xfer")!!).ok)
        assertEquals(listOf("sub_gift0001"), taker.ready().subs.map { it.id })
        // Claiming hands the gifted subscription's URL to the app through the imported callback.
        assertEquals(listOf("http://127.0.0.1:8808/sub/sub_gift0001"), imported)
    }

    @Test
    fun unreachableServerIsANetworkError() = runBlocking {
        // Binds a free port and closes it at once, so connections to it are refused.
        val closed = ServerSocket(0).use { it.localPort }
        // The property is global for the JVM, so finally restores the server's base for the other
        // tests.
        System.setProperty("ghostly.cabinet", "http://127.0.0.1:$closed")
        try {
            val cab = cabinet()
            // A refused connection surfaces as a CabinetException with network set. login turns
            // the same failure into a message instead of throwing.
            val e = runCatching { cab.api.post("/api/web/app/state", safe = true) }.exceptionOrNull()
            assertTrue((e as CabinetException).network)
            assertTrue(cab.login("demo", "demo-pass")!!.startsWith("Нет связи с сервером Ghostly"))
        } finally {
            System.setProperty("ghostly.cabinet", base)
        }
    }

    @Test
    fun linkTargetSubIdAndDeviceKeyRules() {
        // linkTarget maps links to an action and an optional argument: the app scheme's host, the
        // bot's start parameter, or the site's fragment such as renew=m3. Another bot, or a host
        // that only begins with the site's name, yields null.
        assertEquals("topup" to null, Cabinet.linkTarget("ghostly://topup?x=1"))
        assertEquals("renew" to null, Cabinet.linkTarget("https://t.me/ExampleHelperBot?start=renew"))
        assertNull(Cabinet.linkTarget("https://t.me/otherbot?start=renew"))
        assertEquals("renew" to "m3", Cabinet.linkTarget("https://my.ghostly.example/#renew=m3&x=1"))
        assertEquals("cabinet" to null, Cabinet.linkTarget("https://ghostlyvpn.example/a#cabinet"))
        assertNull(Cabinet.linkTarget("https://ghostly.example.evil.test/#renew"))
        // subIdOf takes the path segment after /sub/ and ignores a trailing slash, the query and
        // the fragment. sub_abc yields null.
        assertEquals("sub_demo123", Cabinet.subIdOf("https://h/sub/sub_demo123/?a=1#b"))
        assertNull(Cabinet.subIdOf("https://h/sub/sub_abc"))
        assertEquals("ba7816bf8f01", Cabinet.deviceKey("abc"))
    }

    /**
     * Computes a six-digit code for one time step with HmacSHA1. The low four bits of the MAC's
     * last byte pick an offset, and the four bytes there lose their sign bit. The result is taken
     * modulo one million and zero-padded.
     */
    private fun totp(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
        val o = mac.last().toInt() and 15
        val n = java.nio.ByteBuffer.wrap(mac, o, 4).int and 0x7fffffff
        return "%06d".format(n % 1_000_000)
    }

    companion object {
        /**
         * One server serves the whole class through the companion. A shutdown hook destroys it,
         * not each test.
         */
        private val server = StandIn("account.py", "--seed", "src/test/resources/account-seed.json")
        private val base = server.base

        init {
            // Set in init so the address is in place before any Cabinet is built. The network test
            // restores it from base.
            System.setProperty("ghostly.cabinet", base)
            Runtime.getRuntime().addShutdownHook(Thread { server.process.destroy() })
        }
    }
}
