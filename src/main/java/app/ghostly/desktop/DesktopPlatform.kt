/*
 * Host-platform helpers: OS detection from the os.name property, a blocking command runner, and a
 * builder for the Windows PowerShell update-handoff script. The script is only produced as text;
 * running it is left to the caller.
 */
package app.ghostly.desktop

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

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
