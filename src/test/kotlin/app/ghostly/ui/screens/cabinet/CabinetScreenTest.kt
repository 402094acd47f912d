/*
 * Runs the Account tab's Compose screen end to end against account.py, seeded from a JSON file and
 * given hosts.py's address as its subscription base. Both server processes live in the companion
 * object, so every test in the class shares them. The instance init then points the controller at
 * the account server and a fresh temporary data directory. Each test signs in or not, sets the
 * content, waits up to 30 seconds for the expected text and, where useful, checks the controller's
 * cabinet state directly.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.ghostly.StandIn
import app.ghostly.TestPlatform
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.Cabinet
import app.ghostly.core.store.FileStore
import app.ghostly.desktop.CabinetOnFocus
import app.ghostly.desktopController
import java.net.URI
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The Account tab against stubs/account.py, with the controller as Main.kt builds it. */
@OptIn(ExperimentalTestApi::class)
class CabinetScreenTest {
    /**
     * Each test instance gets its own directory, so saved account data never carries over from one
     * test to the next.
     */
    private val dir: File = Files.createTempDirectory("ghostly-cab-ui").toFile()
    private val controller: GhostlyController

    init {
        // The companion object is initialised before any instance, so base already holds the
        // account server's address here. All properties are set before desktopController() runs at
        // the end of this block.
        System.setProperty("ghostly.cabinet", base)
        // These three point at a path under the account server rather than at a separate host.
        listOf("ghostly.updates", "ghostly.reports", "ghostly.doh").forEach { System.setProperty(it, "$base/none") }
        System.setProperty("ghostly.coreDir", File("stubs").absolutePath)
        System.setProperty("ghostly.dataDir", dir.path)
        controller = desktopController()
    }

    @AfterTest
    fun done() {
        // The controller is stopped first, and only then is its data directory removed.
        runBlocking { controller.stop() }
        dir.deleteRecursively()
    }

    private fun ComposeUiTest.show(signedIn: Boolean = true) {
        // Sign-in is expected to return null here; any other value fails the test before the
        // screen is shown.
        if (signedIn) assertNull(runBlocking { controller.cabinet.login("demo", "demo-pass") })
        setContent { CabinetScreen(controller, wide = true) }
    }

    /**
     * Polls the semantics tree until a node with the text exists. With substring false the whole
     * text must match. The test fails after 30 seconds.
     */
    private fun ComposeUiTest.await(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Picks the single editable node that also carries the label text.
     */
    private fun ComposeUiTest.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun passwordSignInShowsTheAccount() = runComposeUiTest {
        show(signedIn = false)
        await("Вход в кабинет")
        type("Логин", "demo")
        type("Пароль", "demo-pass")
        onNodeWithText("Войти").performClick()
        await("demo")
        await("1 месяц")
        // The amount and the ruble sign are joined by a non-breaking space, so a plain space would
        // not match.
        await("На балансе 0\u00A0₽")
    }

    @Test
    fun planCheckoutOpensThePaymentPageAndTheOrderStaysUnpaid() = runComposeUiTest {
        show()
        await("Продлить")
        onNodeWithText("Продлить").performClick()
        await("Оплатить 199\u00A0₽")
        onNodeWithText("Оплатить 199\u00A0₽").performClick()
        await("Ждём оплату")
        // The !! fails the test if no payment is pending once the screen shows the waiting state.
        val wait = controller.cabinet.payment.value!!
        assertEquals("awaiting", wait.status)
        runBlocking { controller.cabinet.reload() }
        // After a reload from the server there is exactly one order, and it is still awaiting
        // payment.
        assertEquals(listOf("awaiting"), controller.cabinet.state!!.orders.map { it.status })
        await("Ждут оплаты")
    }

    @Test
    fun anAcceptedPromoLowersThePrice() = runComposeUiTest {
        show()
        await("Продлить")
        onNodeWithText("Продлить").performClick()
        await("У меня есть промокод")
        onNodeWithText("У меня есть промокод").performClick()
        type("Промокод", "HALF")
        onNodeWithText("Применить").performClick()
        // With the price at 199, the 99 discount leaves 100 to pay, as the next line expects.
        await("Скидка 99\u00A0₽")
        await("Оплатить 100\u00A0₽")
    }

    @Test
    fun removesADevice() = runComposeUiTest {
        show()
        await("Устройства")
        onNodeWithText("Устройства").performClick()
        await("Living room TV")
        onNodeWithText("Отключить").performClick()
        await("Отключить? Устройство потеряет доступ", substring = true)
        // onNodeWithText needs exactly one match, so this passes only if the confirm prompt left a
        // single "Отключить" button.
        onNodeWithText("Отключить").performClick()
        await("Пока ни одно устройство не загружало подписку", substring = true)
        // single() also checks that the account has exactly one subscription.
        assertEquals(emptyList(), controller.cabinet.state!!.subs.single().hw)
    }

    @Test
    fun passwordChangeWithAWrongRepeatShowsTheError() = runComposeUiTest {
        show()
        await("Сменить пароль")
        onNodeWithText("Сменить пароль").performScrollTo().performClick()
        await("Текущий пароль")
        type("Текущий пароль", "demo-pass")
        type("Новый пароль", "new-password")
        // The repeat differs from the new password by one character (0 instead of o).
        type("Ещё раз", "new-passw0rd")
        await("Пароли не совпадают")
        onNode(hasText("Сменить пароль") and isNotEnabled()).assertExists()
    }

    @Test
    fun aTelegramLinkConfirmedInTheBrowserShowsWhenTheWindowIsFocusedAgain() = runComposeUiTest {
        // Focus is held in mutable state, so the test can flip it and recompose the screen.
        val window = object : WindowInfo { override var isWindowFocused by mutableStateOf(true) }
        assertNull(runBlocking { controller.cabinet.login("demo", "demo-pass") })
        setContent { CompositionLocalProvider(LocalWindowInfo provides window) { CabinetOnFocus(controller.cabinet); CabinetScreen(controller, wide = true) } }
        await("Привязать Telegram")
        window.isWindowFocused = false
        // The screen must settle on the unfocused state, so that setting focus to true later is a
        // real change.
        waitForIdle()
        // The same account links Telegram from another session; a browser fetches the link it opens.
        val browser = object : TestPlatform(hwid = "browser", deviceModelHeader = "Test PC") { override fun openUrl(url: String) { URI(url).toURL().readBytes() } }
        // This second cabinet has its own temporary store but shares the controller's coroutine
        // scope.
        val other = Cabinet(browser, FileStore(Files.createTempDirectory("cab2").toString()), controller.scope, {}, {}, { null }, { emptySet() }, {}, {}, { null })
        // Only linkTelegram's result is checked; the login result is discarded.
        assertNull(runBlocking { other.login("demo", "demo-pass"); other.linkTelegram() })
        window.isWindowFocused = true
        await("Telegram: @tg_user")
    }

    @Test
    fun addToTheAppGoesOnceTheSubscriptionIsImported() = runComposeUiTest {
        show()
        await("Добавить в приложение")
        // Added elsewhere (Servers' "+"): the card follows the app's profiles, not its own button.
        controller.import(controller.cabinet.state!!.subs.single().url)
        // Waits for the button to disappear, as the screen follows the imported profile.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Добавить в приложение")).fetchSemanticsNodes().isEmpty() }
        assertEquals(setOf("sub_demo123"), controller.subIdsInApp())
    }

    companion object {
        private val hosts = StandIn("hosts.py")
        private val server = StandIn("account.py", "--seed", "src/test/resources/cabinet-ui-seed.json", "--sub-base", hosts.base + "/sub/")
        private val base = server.base

        init {
            // The processes are destroyed only when the JVM exits, not after each test.
            Runtime.getRuntime().addShutdownHook(Thread { server.process.destroy(); hosts.process.destroy() })
        }
    }
}
