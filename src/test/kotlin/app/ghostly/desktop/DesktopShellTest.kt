/*
 * Checks two startup duties against a temporary directory: SingleInstance lets only the first
 * caller hold the lock and passes later callers' arguments to the holder's callback, and a resume
 * marker written after a connection can be taken back exactly once. The second test builds a
 * GhostlyController from DesktopPlatform and both desktop backends, imports one local vless
 * server, waits for Connected, writes the marker and then stops.
 */
package app.ghostly.desktop

import app.ghostly.core.GhostlyController
import app.ghostly.core.link.LinkParser
import app.ghostly.core.mihomo.DualCoreBackend
import app.ghostly.core.vpn.LoopbackAuthenticator
import app.ghostly.core.vpn.VpnState
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The start's own jobs: one running copy, the update resume marker, and quitting through stop(). */
class DesktopShellTest {
    private val dir: File = Files.createTempDirectory("ghostly-shell").toFile()

    @Test
    fun aSecondLaunchHandsItsArgumentsToTheFirst() {
        // Capacity 1 is enough because only the second acquire relays arguments, and poll with a
        // timeout waits up to five seconds for them to reach the first caller's callback.
        val relayed = ArrayBlockingQueue<List<String>>(1)
        try {
            assertTrue(SingleInstance.acquire(dir.path, arrayOf("--autostart")) { relayed += it })
            // This returns false because the first call still holds the lock; its callback would
            // throw if this caller were treated as the holder.
            assertFalse(SingleInstance.acquire(dir.path, arrayOf("http://127.0.0.1:1/sub/demo", "--x")) { error("not the first") })
            assertEquals(listOf("http://127.0.0.1:1/sub/demo", "--x"), relayed.poll(5, TimeUnit.SECONDS))
        } finally {
            // The lock is released in finally so that a failed assertion does not leave it held
            // for the acquire below.
            SingleInstance.release()
        }
        // Released, the lock goes to the next copy.
        assertTrue(SingleInstance.acquire(dir.path, emptyArray()) {})
        SingleInstance.release()
    }

    @Test
    fun theResumeMarkerConnectsOnceAndQuitStopsTheTunnel() = runBlocking {
        // A fresh directory has no marker, so taking it yields false.
        assertFalse(takeResumeMarker(dir.path))
        System.setProperty("ghostly.coreDir", File("stubs").absolutePath)
        // Both properties are set before DesktopPlatform is built. dataDir must equal dir so that
        // the marker written to platform.dataDir is the one read back from dir.path.
        System.setProperty("ghostly.dataDir", dir.path)
        LoopbackAuthenticator.install()
        val platform = DesktopPlatform()
        val xray = DesktopXrayBackend(platform)
        val c = GhostlyController(platform, DualCoreBackend(xray, DesktopMihomoBackend(platform, xray)))
        c.import(LinkParser.parse("vless://0b3a1c2e-1111-4222-8333-944455556666@127.0.0.1:9/?type=tcp#Local").servers.single().link!!)
        // Import finishes in the background, so the test waits for the profile list to fill before
        // it connects.
        withTimeout(10_000) { c.profiles.first { it.isNotEmpty() } }
        c.connect()
        withTimeout(20_000) { c.state.first { it is VpnState.Connected } }
        writeResumeMarker(platform.dataDir)
        // What Main's quit() runs before exiting.
        c.stop()
        assertEquals(VpnState.Idle, c.state.value)
        // Stopping clears the xray backend's appPort as well as returning the state to Idle.
        assertEquals(null, xray.appPort)
        assertTrue(takeResumeMarker(dir.path), "the successor connects")
        assertFalse(takeResumeMarker(dir.path), "only once")
    }
}
