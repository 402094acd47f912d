/*
 * Runs Updater against hosts.py offering a chosen version, or against an in-process HttpServer.
 * Each TestPlatform gets a fresh temporary data folder and the installed version. check compares
 * versions and sets offer. install downloads into dir/update through a .part file, verifies it,
 * and then calls the installer or fails. The tests await the step flow, and stop destroys the
 * server process and deletes the folder.
 */
package app.ghostly.core.update

import app.ghostly.StandIn
import app.ghostly.TestPlatform

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdaterTest {
    /**
     * Each test instance gets its own folder, which stop deletes.
     */
    private val dir = Files.createTempDirectory("upd").toFile()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * These are the bytes served as the installer, and each finished download is compared with
     * them.
     */
    private val setup = File("stubs/update/Ghostly-setup.exe").readBytes()
    /**
     * Set by startStandIn so stop can destroy the process. It stays null in the test that serves
     * files itself.
     */
    private var standIn: Process? = null

    @AfterTest
    fun stop() {
        standIn?.destroy()
        dir.deleteRecursively()
    }

    /** Starts stubs/hosts.py offering [version]; returns its release.json URL. */
    private fun startStandIn(version: String): String {
        val hosts = StandIn("hosts.py", "--update-version", version)
        standIn = hosts.process
        return hosts.base + "/update/release.json"
    }

    @Test
    fun aNewerVersionIsOfferedAndAnEqualOneIsNot() = runBlocking {
        val url = startStandIn("1.10.0")
        // Version 1.9.2 is offered 1.10.0, so versions compare by number: as text, 1.9.2 would
        // sort after 1.10.0.
        val offer = Updater(TestPlatform(dir.path, "1.9.2"), scope, source = url).check(manual = false)
        assertEquals("1.10.0", offer?.version)
        // The installer URL sits beside release.json.
        assertEquals(url.replace("release.json", "Ghostly-setup.exe"), offer?.url)
        val same = Updater(TestPlatform(dir.path, "1.10.0"), scope, source = url)
        // An equal version gives no offer and leaves offer null.
        assertNull(same.check(manual = false))
        assertNull(same.offer.value)
    }

    @Test
    fun aDownloadWhoseSha256DiffersFailsAndIsDeleted() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/u/") { ex ->
            val body = if (ex.requestURI.path.endsWith(".json")) {
                """{"version":"9.9.9","size":${setup.size},"sha256":"${"0".repeat(64)}"}""".toByteArray()
            } else setup
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The installer returns true, so reaching Failed comes from verification and not from
            // a missing installer.
            val u = Updater(TestPlatform(dir.path, "1.0.0"), scope, installer = { true },
                source = "http://127.0.0.1:${server.address.port}/u/release.json")
            u.check(manual = true)
            u.install()
            assertIs<UpdateStep.Failed>(withTimeout(10_000) { u.step.first { it is UpdateStep.Failed } })
            // The failed download leaves no .part file behind.
            assertTrue(File(dir, "update").listFiles().orEmpty().none { it.name.endsWith(".part") })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun withoutAnInstallerTheUpdateIsStillDownloadedAndChecked() = runBlocking {
        // No installer is given. The download must still finish under its versioned name, and the
        // step fails with the message that the update installs itself only on Windows.
        val u = Updater(TestPlatform(dir.path, "1.0.0"), scope, source = startStandIn("3.0.0"))
        u.check(manual = true)
        u.install()
        val failed = withTimeout(10_000) { u.step.first { it is UpdateStep.Failed } } as UpdateStep.Failed
        assertEquals("Обновление ставится само только в Windows", failed.message)
        assertContentEquals(setup, File(dir, "update/Ghostly-setup-3.0.0.exe").readBytes())
    }

    @Test
    fun aResumedDownloadVerifiesAndReachesTheInstallStep() = runBlocking {
        val url = startStandIn("2.0.0")
        val got = CompletableDeferred<File>()
        val u = Updater(TestPlatform(dir.path, "1.0.0"), scope, installer = { got.complete(it); true }, source = url)
        u.check(manual = false)
        // A download paused after its first bytes goes on with Range from where it stopped.
        File(dir, "update").mkdirs()
        // Plants the first 1000 bytes under the .part name that install continues from.
        File(dir, "update/Ghostly-setup-2.0.0.exe.part").writeBytes(setup.copyOf(1000))
        u.install()
        // The installer receives the finished file, whose content must equal the whole setup, so
        // the remaining bytes were appended in place.
        val file = withTimeout(10_000) { got.await() }
        assertContentEquals(setup, file.readBytes())
        // The step stays Installing after the installer returns true.
        assertEquals(UpdateStep.Installing, u.step.value)
    }
}
