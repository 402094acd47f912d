/*
 * Host-platform helpers: OS detection from the os.name property, a blocking command runner, and a
 * builder for the Windows PowerShell update-handoff script. The script is only produced as text;
 * running it is left to the caller. DesktopPlatform is the PlatformInfo of Windows, Linux and macOS.
 */
package app.ghostly.desktop

import app.ghostly.core.vpn.AppEntry
import app.ghostly.core.vpn.KillSwitch
import app.ghostly.core.vpn.NetType
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.TcpTuning
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Locale
import java.util.UUID
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import kotlin.math.log10
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/** Хост-ОС определяется один раз. */
internal val hostOs: HostOs = System.getProperty("os.name").lowercase(Locale.ROOT).let { os ->
    when {
        "win" in os -> HostOs.WINDOWS
        "mac" in os -> HostOs.MACOS
        else -> HostOs.LINUX // linux/bsd
    }
}

/**
 * Синхронно запускает команду и возвращает stdout (с ошибками).
 * Блокирует вызывающий поток до завершения процесса.
 */
internal fun exec(vararg cmd: String): String {
    // Merging stderr into stdout leaves a single pipe. Reading it to the end before waitFor keeps
    // the child from blocking on a full buffer.
    val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    p.waitFor()
    return out
}

/**
 * Скрипт PowerShell для «доката» обновления (Windows). Ждёт завершения процесса
 * [pid], закрывает процессы, запущенные из [appDir], и до двух раз запускает тихий
 * [installer]. При успешной установке завершается, иначе снова запускает приложение.
 */
internal fun updateHandoffScript(pid: Long, appDir: String, installer: String, log: String): String {
    // Wraps a value as a single-quoted PowerShell literal and doubles any inner quotes, so a'b
    // becomes 'a''b'.
    fun ps(s: String) = "'" + s.replace("'", "''") + "'"
    // ${"$"} emits a literal dollar for PowerShell, while $pid is Kotlin interpolation. Trailing
    // slashes are trimmed from appDir so that appending a backslash gives exactly one separator.
    return """
        ${"$"}ErrorActionPreference = 'SilentlyContinue'
        ${"$"}app = ${ps(appDir.trimEnd('\\', '/'))}
        ${"$"}setup = ${ps(installer)}
        ${"$"}log = ${ps(log)}
        function Ours { Get-Process | Where-Object { ${"$"}_.Path -and ${"$"}_.Path.StartsWith(${"$"}app + '\', [StringComparison]::OrdinalIgnoreCase) } }
        Wait-Process -Id $pid -Timeout 60
        ${"$"}deadline = (Get-Date).AddSeconds(20)
        while ((Ours) -and (Get-Date) -lt ${"$"}deadline) { Start-Sleep -Milliseconds 300 }
        Ours | Stop-Process -Force
        Start-Sleep -Milliseconds 700
        for (${"$"}i = 0; ${"$"}i -lt 2; ${"$"}i++) {
            ${"$"}p = Start-Process -FilePath ${"$"}setup -ArgumentList @('/SILENT', '/SUPPRESSMSGBOXES', '/NORESTART', '/CLOSEAPPLICATIONS', ('/LOG="' + ${"$"}log + '"')) -PassThru -Wait
            if (${"$"}p -and ${"$"}p.ExitCode -eq 0) { exit 0 }
            Start-Sleep -Seconds 3
            Ours | Stop-Process -Force
        }
        Start-Process -FilePath (Join-Path ${"$"}app 'Ghostly.exe')
    """.trimIndent()
}

/** Folder of the running exe, or of the jar when run by a `java` launcher. */
internal val appDir: File by lazy {
    val exe = ProcessHandle.current().info().command().orElse(null)?.let(::File)
    if (exe != null && !exe.nameWithoutExtension.startsWith("java")) exe.absoluteFile.parentFile
    else File(DesktopPlatform::class.java.protectionDomain.codeSource.location.toURI()).absoluteFile.parentFile
}

/** [PlatformInfo] of Windows, Linux and macOS. */
class DesktopPlatform : PlatformInfo {
    /** Windows build run from a folder holding a `portable` marker: data lives beside the exe. */
    val portable: Boolean = hostOs == HostOs.WINDOWS && File(appDir, "portable").isFile

    /** Set by Main: writes the resume marker and quits; the updater calls it after the handoff starts. */
    var quitForUpdate: (() -> Unit)? = null

    override var killSwitch: KillSwitch? = null

    override val dataDir: String = (
        System.getProperty("ghostly.dataDir")?.let(::File) ?: when (hostOs) {
            HostOs.WINDOWS -> if (portable) File(appDir, "data")
            else File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "Ghostly")
            HostOs.MACOS -> File(System.getProperty("user.home"), "Library/Application Support/Ghostly")
            HostOs.LINUX -> System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }?.let { File(it, "ghostly") }
                ?: File(System.getProperty("user.home"), ".config/ghostly")
        }
    ).apply { mkdirs() }.absolutePath

    override val hwid: String by lazy {
        val system = runCatching {
            when (hostOs) {
                HostOs.WINDOWS -> Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid",
                )
                HostOs.LINUX -> File("/etc/machine-id").readText().trim()
                HostOs.MACOS -> null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
        system ?: File(dataDir, "hwid").let { f ->
            f.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
                ?: UUID.randomUUID().toString().also { f.writeText(it) }
        }
    }

    override val os: String = when (hostOs) {
        HostOs.WINDOWS -> "Windows"
        HostOs.MACOS -> "macOS"
        HostOs.LINUX -> "Linux"
    }
    override val osVersion: String = System.getProperty("os.version").orEmpty()
    override val appVersion: String = DesktopPlatform::class.java.`package`?.implementationVersion ?: APP_VERSION
    override val deviceModelHeader: String by lazy {
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull().orEmpty()
            .filter { it.code in 0x20..0x7e }.ifBlank { "PC" }
    }
    override val isDesktop: Boolean = true
    override val tcpTuning: TcpTuning? = if (hostOs == HostOs.WINDOWS) WindowsTcpTuning else null

    override fun networkType(): NetType = NetType.UNKNOWN

    override fun openUrl(url: String) {
        val viaDesktop = runCatching {
            Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) &&
                Desktop.getDesktop().browse(URI(url)).let { true }
        }.getOrDefault(false)
        if (!viaDesktop && hostOs == HostOs.LINUX) runCatching { ProcessBuilder("xdg-open", url).start() }
    }

    override fun copyToClipboard(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    /** No share sheet on the desktop: the text goes to the clipboard. */
    override fun share(text: String) = copyToClipboard(text)

    private var clip: Clip? = null

    @Synchronized
    override fun playAmbient(wav: ByteArray, volume: Float) {
        stopAmbient()
        clip = runCatching {
            AudioSystem.getClip().apply {
                open(AudioSystem.getAudioInputStream(ByteArrayInputStream(wav)))
                (getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl)?.let { g ->
                    g.value = (20f * log10(volume.coerceIn(0.0001f, 1f))).coerceIn(g.minimum, g.maximum)
                }
                loop(Clip.LOOP_CONTINUOUSLY)
            }
        }.getOrNull()
    }

    @Synchronized
    override fun stopAmbient() {
        clip?.let { runCatching { it.stop(); it.close() } }
        clip = null
    }

    override suspend fun pickAppFile(title: String): String? = withContext(Dispatchers.Swing) {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        if (hostOs == HostOs.WINDOWS) dialog.file = "*.exe"
        dialog.isVisible = true
        val name = dialog.file ?: return@withContext null
        File(dialog.directory, name).absolutePath
    }

    override suspend fun resolveAppPath(path: String): String? = withContext(Dispatchers.IO) {
        val f = File(path.trim().trim('"'))
        val ok = f.isFile && if (hostOs == HostOs.WINDOWS) f.name.endsWith(".exe", ignoreCase = true) else f.canExecute()
        if (ok) f.name else null
    }

    override fun installedApps(): List<AppEntry> = if (hostOs == HostOs.WINDOWS) WindowsApps.list() else emptyList()

    override suspend fun icmpPing(host: String, timeoutMs: Int): Long? = withContext(Dispatchers.IO) {
        val cmd = if (hostOs == HostOs.WINDOWS) arrayOf("ping", "-n", "1", "-w", "$timeoutMs", host)
        else arrayOf("ping", "-c", "1", "-W", "${(timeoutMs + 999) / 1000}", host)
        val out = runCatching { exec(*cmd) }.getOrNull()
        // A success is at least 1 ms: 0 means no answer.
        (out?.let { Regex("time[=<]\\s*([0-9.]+)").find(it) }?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()
            ?: runCatching {
                val t0 = System.nanoTime()
                if (InetAddress.getByName(host).isReachable(timeoutMs)) (System.nanoTime() - t0) / 1_000_000 else null
            }.getOrNull())?.coerceAtLeast(1)
    }

    override suspend fun resolvePinned(host: String): String? = DohResolver.resolve(host)

    override suspend fun tcpPing(host: String, port: Int, timeoutMs: Int): Long? = withContext(Dispatchers.IO) {
        runCatching {
            val address = InetSocketAddress(host, port)
            Socket().use { s ->
                val t0 = System.nanoTime()
                s.connect(address, timeoutMs)
                ((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1)
            }
        }.getOrNull()
    }

    private companion object {
        const val APP_VERSION = "1.0.0"
    }
}
