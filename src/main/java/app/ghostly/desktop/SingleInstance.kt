package app.ghostly.desktop

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption

/**
 * One running copy per data dir. The first copy holds `run/instance.lock` and listens on a
 * loopback port written to `run/instance.port`; a later launch sends its arguments there, one a
 * line, and exits.
 */
object SingleInstance {
    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private var server: ServerSocket? = null

    /** True when this copy is the first; else its [args] went to the running copy. */
    fun acquire(dataDir: String, args: Array<String>, onRelay: (List<String>) -> Unit): Boolean {
        val run = File(dataDir, "run").apply { mkdirs() }
        val portFile = File(run, "instance.port")
        // An elevated relaunch may start before its parent has let go of the lock.
        val tries = if ("--elevated" in args) 20 else 1
        repeat(tries) { attempt ->
            val ch = FileChannel.open(File(run, "instance.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            val got = runCatching { ch.tryLock() }.getOrNull()
            if (got != null) {
                channel = ch
                lock = got
                val ss = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
                server = ss
                portFile.writeText(ss.localPort.toString())
                Thread({ serve(ss, onRelay) }, "single-instance").apply { isDaemon = true }.start()
                return true
            }
            ch.close()
            if (attempt < tries - 1) Thread.sleep(250)
        }
        runCatching {
            Socket(InetAddress.getLoopbackAddress(), portFile.readText().trim().toInt()).use { s ->
                s.getOutputStream().write(args.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8))
            }
        }
        return false
    }

    private fun serve(ss: ServerSocket, onRelay: (List<String>) -> Unit) {
        while (!ss.isClosed) {
            val s = runCatching { ss.accept() }.getOrNull() ?: break
            runCatching {
                s.use { onRelay(it.getInputStream().bufferedReader(Charsets.UTF_8).readLines().filter(String::isNotEmpty)) }
            }
        }
    }

    /** Makes `ghostly://` links open this program (Windows registry, per user); elsewhere nothing. */
    fun registerUrlScheme() {
        if (hostOs != HostOs.WINDOWS) return
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return
        val key = "HKCU\\Software\\Classes\\ghostly"
        runCatching {
            exec("reg", "add", key, "/ve", "/d", "URL:Ghostly", "/f")
            exec("reg", "add", key, "/v", "URL Protocol", "/d", "", "/f")
            // Java passes an argument in outer quotes unchanged: escaped, reg.exe gets "<exe>" "%1" as one value.
            exec("reg", "add", "$key\\shell\\open\\command", "/ve", "/d", "\"$exe\" \"%1\"".replace("\"", "\\\""), "/f")
        }
    }

    fun release() {
        runCatching { server?.close() }
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        server = null
        lock = null
        channel = null
    }
}
