package app.ghostly.desktop

import app.ghostly.core.vpn.TcpTuning
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TCP receive autotuning detector/fixer.
 *
 * An `autotuninglevel` of Disabled, HighlyRestricted or Restricted caps
 * the inbound TCP receive window. Detection is a PowerShell query, the
 * fix one elevated netsh (triggers a single UAC prompt).
 */
object WindowsTcpTuning : TcpTuning {

    /** Runs `script` under PowerShell; null on any failure. */
    private fun ps(script: String, timeoutS: Long = 20): String? = runCatching {
        // stderr is merged into stdout, so the returned text can hold PowerShell error messages as
        // well as the result.
        val proc = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script,
        ).redirectErrorStream(true).start()
        // When the time limit passes, the process is killed and null is returned. Callers treat
        // null the same as a missing PowerShell.
        if (!proc.waitFor(timeoutS, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            return null
        }
        proc.inputStream.bufferedReader().readText().trim()
    }.getOrNull()

    /**
     * True when receive autotuning is capped.
     * Unknown (no PowerShell) reads as not-capped.
     */
    override suspend fun capped(): Boolean = withContext(Dispatchers.IO) {
        // SilentlyContinue turns a missing Internet setting into empty output, not null. An empty
        // string matches none of the three names, so it also reads as not capped.
        val level = ps(
            "(Get-NetTCPSetting -SettingName Internet -ErrorAction SilentlyContinue)" +
                ".AutoTuningLevelLocal",
        ) ?: return@withContext false
        // The comparison ignores case. "Normal" or "Experimental" give false.
        level.equals("Disabled", true) ||
            level.equals("HighlyRestricted", true) ||
            level.equals("Restricted", true)
    }

    /** One UAC prompt: `netsh int tcp set global autotuninglevel=normal`. */
    override suspend fun fix(): Boolean = withContext(Dispatchers.IO) {
        // RunAs triggers the UAC consent dialog; success is judged by
        // re-checking the level afterwards.
        ps(
            "Start-Process -FilePath netsh.exe -ArgumentList " +
                "'int tcp set global autotuninglevel=normal' -Verb RunAs -WindowStyle Hidden -Wait",
            timeoutS = 120,
        )
        // The output of ps is ignored. If the UAC prompt is declined, netsh never runs and the
        // level stays capped, so this returns false.
        !capped()
    }
}
