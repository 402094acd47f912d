/*
 * The updater's install step on the desktop: on Windows it writes updateHandoffScript next to the
 * downloaded installer, starts it in a hidden PowerShell through exec and quits so the script can
 * replace the app. Elsewhere there is no install step (null).
 */
package app.ghostly.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Base64

/** Install step for Updater.installer; [quit] is called once the handoff runs. Null off Windows. */
internal fun updateInstaller(dataDir: String, quit: () -> Unit): (suspend (File) -> Boolean)? =
    if (hostOs != HostOs.WINDOWS) null else { setup ->
        withContext(Dispatchers.IO) {
            // The packaged launcher names itself here; a run without one has no app folder to update.
            val app = System.getProperty("jpackage.app-path") ?: return@withContext false
            runCatching {
                val dir = File(dataDir, "update")
                val script = File(dir, "handoff.ps1")
                val text = updateHandoffScript(
                    ProcessHandle.current().pid(), File(app).parent, setup.path, File(dir, "install.log").path,
                )
                // Windows PowerShell reads a script without BOM as ANSI.
                script.writeText("\uFEFF" + text)
                // Start-Process detaches the script, so exec returns while it waits for this process to end.
                val cmd = "Start-Process powershell -WindowStyle Hidden -ArgumentList " +
                    "'-NoProfile -ExecutionPolicy Bypass -File \"${script.path.replace("'", "''")}\"'"
                exec(
                    "powershell", "-NoProfile", "-EncodedCommand",
                    Base64.getEncoder().encodeToString(cmd.toByteArray(Charsets.UTF_16LE)),
                )
                quit()
            }.isSuccess
        }
    }
