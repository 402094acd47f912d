/*
 * Builds the list of desktop applications a user can pick for split tunneling on Windows, keyed by
 * lowercase executable file name. The single list() call fills one shared map from five sources in
 * a fixed order: running processes, Start Menu shortcuts, App Paths registry keys, Uninstall
 * registry entries, then a built-in list. After the first source, each source only adds names the
 * map lacks, so an earlier source decides an executable's label. Read failures are swallowed so
 * one broken source leaves the others intact.
 */
package app.ghostly.desktop

import app.ghostly.core.vpn.AppEntry
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.util.Locale

/**
 * Список приложений для селектора split-tunneling. Только Windows.
 *
 * Источники (в порядке приоритета):
 *  1. Запущенные процессы.
 *  2. ярлыки в Start Menu (.lnk).
 *  3. App Paths в реестре.
 *  4. Uninstall-записи в реестре.
 *  5. Несколько популярных приложений, если они не найдены выше.
 */
object WindowsApps {

    // Имена виндовых системных exe (lowercase) чтобы исключить из селектора.
    private val SYSTEM_EXES = setOf(
        "explorer.exe", "svchost.exe", "lsass.exe", "services.exe", "csrss.exe",
        "smss.exe", "wininit.exe", "winlogon.exe", "taskhostw.exe",
        "runtimebroker.exe", "searchhost.exe", "shellexperiencehost.exe",
        "startmenuexperiencehost.exe", "textinputhost.exe", "ctfmon.exe",
        "conhost.exe", "dllhost.exe", "dwm.exe", "sihost.exe",
        // сам Prizrak-Box и xray — нельзя в whitelist себя.
        "xray.exe", "prizrak-core.exe", "ghostly.exe", "audiodg.exe",
    )

    // Имена .lnk (lowercase), которые не являются приложениями (системные утилиты).
    private val SYSTEM_SHORTCUTS = setOf(
        "command prompt", "windows powershell", "registry editor", "task manager",
        "control panel", "run", "administrative tools",
    )

    fun list(): List<AppEntry> {
        // Every source below relies on Windows paths or the Windows registry, so any other host
        // gets an empty list.
        if (hostOs != HostOs.WINDOWS) return emptyList()
        val seen = LinkedHashMap<String, AppEntry>()  // key — lowercase exe name

        // 1. Запущенные процессы.
        runCatching {
            // A process whose command path is unavailable or not an existing file is skipped; this
            // pass overwrites repeated names, so the last process with a name sets its entry.
            ProcessHandle.allProcesses().forEach { ph ->
                val cmd = ph.info().command().orElse(null) ?: return@forEach
                val exe = File(cmd)
                if (!exe.isFile) return@forEach
                val name = exe.name
                val key = name.lowercase()
                if (key in SYSTEM_EXES) return@forEach
                // Besides the named system executables, anything launched from System32 is dropped
                // by a case-insensitive substring match on the full path.
                if (cmd.contains("\\Windows\\System32\\", ignoreCase = true)) return@forEach
                seen[key] = AppEntry(
                    exe = name,
                    label = exe.nameWithoutExtension.replaceFirstChar { it.uppercase() },
                    running = true,
                )
            }
        }

        // 2. Start Menu ярлыки — покрываем установленное, но не запущенное.
        val startMenuRoots = listOfNotNull(
            System.getenv("ProgramData")?.let { File(it, "Microsoft\\Windows\\Start Menu\\Programs") },
            System.getenv("APPDATA")?.let { File(it, "Microsoft\\Windows\\Start Menu\\Programs") },
        )
        // Both the all-users and current-user Start Menu trees are walked at most four levels
        // deep, and a missing root is skipped.
        for (root in startMenuRoots) {
            if (!root.isDirectory) continue
            root.walkTopDown().maxDepth(4).filter { it.extension.equals("lnk", ignoreCase = true) }.forEach { lnk ->
                val label = lnk.nameWithoutExtension
                if (label.lowercase() in SYSTEM_SHORTCUTS) return@forEach
                // У lnk нет прямого имени exe, но label обычно совпадает с exe basename
                // в Microsoft-нейминге (Telegram.lnk → telegram.exe). Эвристика.
                val exeGuess = "$label.exe"
                // The guessed name is never checked on disk, so "My App.lnk" yields "My App.exe"
                // whether or not that file exists.
                val key = exeGuess.lowercase()
                if (key in seen) return@forEach
                if (key in SYSTEM_EXES) return@forEach
                seen[key] = AppEntry(exe = exeGuess, label = label, running = false)
            }
        }

        // 3. App Paths в реестре.
        val appPathsKeys = listOf(
            WinReg.HKEY_LOCAL_MACHINE to "Software\\Microsoft\\Windows\\CurrentVersion\\App Paths",
            WinReg.HKEY_CURRENT_USER to "Software\\Microsoft\\Windows\\CurrentVersion\\App Paths",
        )
        for ((hive, key) in appPathsKeys) {
            runCatching {
                // Each hive runs in its own runCatching, so a missing or unreadable key in one
                // hive does not stop the other.
                if (!Advapi32Util.registryKeyExists(hive, key)) return@runCatching
                val children = Advapi32Util.registryGetKeys(hive, key)
                for (child in children) {
                    // App Paths subkey names are executable names, so only those ending in .exe
                    // are kept and used directly as the entry's exe.
                    if (!child.endsWith(".exe", ignoreCase = true)) continue
                    val ckey = child.lowercase()
                    if (ckey in SYSTEM_EXES) continue
                    if (ckey in seen) continue
                    val label = File(child).nameWithoutExtension.replaceFirstChar { it.uppercase() }
                    seen[ckey] = AppEntry(exe = child, label = label, running = false)
                }
            }
        }

        // 4. Uninstall info — любой установленный софт.
        //    Источник истины для каждого entry — поле DisplayIcon (часто `path.exe,idx`)
        //    или InstallLocation (берём самый крупный .exe в этой папке как main).
        val uninstallKeys = listOf(
            WinReg.HKEY_LOCAL_MACHINE to "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            WinReg.HKEY_LOCAL_MACHINE to "Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            WinReg.HKEY_CURRENT_USER to "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
        )
        for ((hive, key) in uninstallKeys) {
            runCatching {
                if (!Advapi32Util.registryKeyExists(hive, key)) return@runCatching
                for (subKey in Advapi32Util.registryGetKeys(hive, key)) {
                    val path = "$key\\$subKey"
                    // Each value is read separately and a failed read becomes null, so an entry
                    // without DisplayIcon can still fall back to InstallLocation.
                    val displayName = runCatching { Advapi32Util.registryGetStringValue(hive, path, "DisplayName") }.getOrNull()
                    val displayIcon = runCatching { Advapi32Util.registryGetStringValue(hive, path, "DisplayIcon") }.getOrNull()
                    val installLoc = runCatching { Advapi32Util.registryGetStringValue(hive, path, "InstallLocation") }.getOrNull()
                    if (displayName.isNullOrBlank()) continue
                    var main: String? = null
                    if (!displayIcon.isNullOrBlank()) {
                        // DisplayIcon may hold quotes and an icon index; for "\"app.exe\",0" the
                        // part before the comma, trimmed of quotes and spaces, is app.exe,
                        // accepted only as an existing .exe file.
                        val first = displayIcon.split(',')[0].trim('"', ' ')
                        if (first.endsWith(".exe", ignoreCase = true) && File(first).isFile) {
                            main = File(first).name
                        }
                    }
                    if (main == null && !installLoc.isNullOrBlank()) {
                        val dir = File(installLoc.trim('"', ' '))
                        if (dir.isDirectory) {
                            // Otherwise the largest .exe directly inside the install folder,
                            // without recursing, becomes the main executable; a null from
                            // listFiles leaves main unset and the entry is skipped.
                            val biggest = dir.listFiles { f: File -> f.isFile && f.extension.equals("exe", true) }
                                ?.maxByOrNull { it.length() }
                            if (biggest != null) main = biggest.name
                        }
                    }
                    if (main == null) continue
                    val key2 = main.lowercase()
                    if (key2 in SYSTEM_EXES || key2 in seen) continue
                    // The label is the registry DisplayName rather than the file name.
                    seen[key2] = AppEntry(exe = main, label = displayName, running = false)
                }
            }
        }

        // 5. Популярные приложения — добавляются, если не найдены источниками выше.
        val popular = listOf(
            "chrome.exe" to "Google Chrome",
            "firefox.exe" to "Mozilla Firefox",
            "opera.exe" to "Opera",
            "browser.exe" to "Yandex Browser",
            "Telegram.exe" to "Telegram Desktop",
            "Discord.exe" to "Discord",
            "Steam.exe" to "Steam",
            "msedge.exe" to "Microsoft Edge",
            "spotify.exe" to "Spotify",
        )
        // These names are added without any check that they are installed; the exe keeps its
        // written case while the key is lowercased.
        for ((exeName, label) in popular) {
            val key = exeName.lowercase()
            if (key !in seen) {
                seen[key] = AppEntry(exe = exeName, label = label, running = false)
            }
        }

        // Sorting by lowercased label discards the map's insertion order, so source priority only
        // decides which entry survives, not where it appears.
        return seen.values.sortedBy { it.label.lowercase() }
    }
}
