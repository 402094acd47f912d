package app.ghostly

import app.ghostly.core.GhostlyController
import app.ghostly.core.mihomo.DualCoreBackend
import app.ghostly.desktop.DesktopMihomoBackend
import app.ghostly.desktop.DesktopPlatform
import app.ghostly.desktop.DesktopXrayBackend

/** `stubs/<script>` started on a free port with [args], and the base URL of the port it prints first. */
class StandIn(script: String, vararg args: String) {
    val process: Process = ProcessBuilder("python3", "stubs/$script", "--port", "0", *args)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val base = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
}

/** The controller as Main.kt builds it: DesktopPlatform and the dual-core backend, cores from `ghostly.coreDir`. */
fun desktopController(): GhostlyController {
    val platform = DesktopPlatform()
    val xray = DesktopXrayBackend(platform)
    return GhostlyController(platform, DualCoreBackend(xray, DesktopMihomoBackend(platform, xray)))
}
