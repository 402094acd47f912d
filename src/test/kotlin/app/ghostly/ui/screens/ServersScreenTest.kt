/*
 * Runs ServersScreen inside GhostTheme over one controller from desktopController, fed by the
 * hosts.py subscription at /sub/demo and its mihomo variant. The init block sets the data and core
 * directories before the controller is built, and stop tears down the controller, the hosts
 * process and the directory after each test. Tests import a subscription, compose the screen and
 * then wait on text, because profiles and servers load in the background.
 */
package app.ghostly.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.ghostly.StandIn
import app.ghostly.core.GhostlyController
import app.ghostly.core.model.CoreType
import app.ghostly.desktopController
import app.ghostly.ui.theme.GhostTheme
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The Servers tab over the controller as Main.kt builds it, the subscription from stubs/hosts.py, cores from stubs/. */
@OptIn(ExperimentalTestApi::class)
class ServersScreenTest {
    private val hosts = StandIn("hosts.py")
    private val sub = hosts.base + "/sub/demo"
    private val dir = Files.createTempDirectory("ghostly-servers").toFile()
    /**
     * This is built once in init, after the properties are set, so it uses the temporary data
     * directory and the cores in stubs.
     */
    private val controller: GhostlyController

    init {
        System.setProperty("ghostly.dataDir", dir.path)
        System.setProperty("ghostly.coreDir", File("stubs").absolutePath)
        controller = desktopController()
    }

    @AfterTest
    fun stop() {
        runBlocking { controller.stop() }
        hosts.process.destroy()
        dir.deleteRecursively()
    }

    private fun ComposeUiTest.show() = setContent { GhostTheme(Color(0xFFA88DFF)) { ServersScreen(controller) } }

    /**
     * Substring matches count, so a name inside a longer label is found. count lets a caller wait
     * for a second copy of the same name.
     */
    private fun ComposeUiTest.awaitText(text: String, count: Int = 1) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count }

    /**
     * Import comes before the first composition; Netherlands appearing shows that the servers have
     * loaded.
     */
    private fun ComposeUiTest.seeded() {
        controller.import(sub)
        show()
        awaitText("Netherlands")
    }

    @Test
    fun addsASubscriptionThroughThePlusDialog() = runComposeUiTest {
        show()
        onNodeWithContentDescription("Добавить подписку").performClick()
        // onNode requires a single match, so the dialog has exactly one editable field.
        onNode(hasSetTextAction()).performTextInput(sub)
        onNodeWithText("Добавить").performClick()
        awaitText("Ghostly Demo")
        listOf("Germany", "Netherlands", "USA").forEach { onNodeWithText(it).assertExists() }
    }

    @Test
    fun selectsAServerAndStarsItIntoFavourites() = runComposeUiTest {
        seeded()
        onNodeWithText("Netherlands").performClick()
        onNodeWithText("Netherlands").assertIsSelected()
        // Server names carry a prefix before the first space, which substringAfter(' ') drops.
        assertEquals("Netherlands", controller.selectedServer()?.name?.substringAfter(' '))
        // The ancestor filter picks the star that belongs to the Netherlands row.
        onNode(hasContentDescription("В избранное") and hasAnyAncestor(hasText("Netherlands"))).performClick()
        onNodeWithText("Избранное", ignoreCase = true).assertExists()
        // Once starred, Netherlands is listed twice: in the favourites section and in its profile.
        awaitText("Netherlands", 2)
        assertEquals(setOf(controller.selectedServer()!!.id), controller.favorites.value)
    }

    @Test
    fun sortsByName() = runComposeUiTest {
        seeded()
        val names = listOf("Germany", "Netherlands", "Finland · Белый список")
        // The names are ordered by each node's top edge, which gives their order on screen. The
        // unmerged tree reaches the text nodes inside merged rows.
        fun order() = names.sortedBy { onNodeWithText(it, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(names, order())
        onNodeWithText("По имени").performClick()
        waitForIdle()
        // Sorting by name moves Finland, which comes last in the subscription, to the top.
        assertEquals(listOf("Finland · Белый список", "Germany", "Netherlands"), order())
    }

    @Test
    fun theProfileHeaderOpensItsPageWhichDeletesIt() = runComposeUiTest {
        seeded()
        onNodeWithText("Ghostly Demo").performClick()
        onNodeWithText(sub).assertExists()
        // The profile page shows its traffic limit in the byte format, along with a line beginning
        // with "До ".
        onNodeWithText("из 100.0 ГБ", substring = true).assertExists()
        onNodeWithText("До ", substring = true).assertExists()
        onNodeWithText("Удалить").performClick()
        awaitText("Серверов пока нет")
        assertEquals(emptyList(), controller.profiles.value)
    }

    @Test
    fun picksAMemberOfAMihomoSelectorGroup() = runComposeUiTest {
        // Mihomo is chosen before connect so that the connection fills proxyGroups.
        controller.updateSettings { it.copy(core = CoreType.MIHOMO) }
        controller.import(sub.replace("demo", "mihomo"))
        // Selection, connection and group loading all finish before composing, so the screen shows
        // the groups from its first frame.
        runBlocking {
            withTimeout(15_000) { controller.selected.first { it != null } }
            controller.connect()
            withTimeout(20_000) { controller.proxyGroups.first { it.isNotEmpty() } }
        }
        show()
        // Sweden is a member of "🚀 Proxy" and of mihomo's own GLOBAL group: pick it in each.
        val pills = onAllNodesWithText("🇸🇪 Sweden")
        // The node count is taken once, and each click goes to one Sweden pill, one per group that
        // lists it.
        repeat(pills.fetchSemanticsNodes().size) { pills[it].performClick() }
        waitUntil(timeoutMillis = 10_000) {
            val g = controller.proxyGroups.value.filter { it.type == "Selector" && "🇸🇪 Sweden" in it.all }
            // The wait passes once every Selector group listing Sweden has switched to it and the
            // Proxy group is among them.
            g.any { it.name == "🚀 Proxy" } && g.all { it.now == "🇸🇪 Sweden" }
        }
    }
}
