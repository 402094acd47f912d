package app.ghostly.desktop

import app.ghostly.core.vpn.KillSwitch
import app.ghostly.i18n.tr
import java.io.File

/**
 * Windows Firewall wall: outbound traffic is blocked except for the active core's executable and
 * [alongside] (the xray core while mihomo runs in front of it).
 * The marker in the data dir tells whether the wall is up.
 */
class WindowsKillSwitch(
    dataDir: String,
    private val exe: () -> File,
    private val isElevated: () -> Boolean,
    private val alongside: () -> File?,
) : KillSwitch {
    private val marker = File(dataDir, "run/killswitch")

    override val engaged: Boolean get() = marker.isFile

    override fun unavailableReason(): String? =
        if (isElevated()) null else tr("Нужен запуск от имени администратора")

    override fun engage(): Boolean {
        if (unavailableReason() != null) return false
        return runCatching {
            exec("netsh", "advfirewall", "firewall", "delete", "rule", "name=$RULE")
            for (program in listOfNotNull(exe(), alongside()))
                exec("netsh", "advfirewall", "firewall", "add", "rule", "name=$RULE", "dir=out", "action=allow",
                    "program=${program.absolutePath}", "enable=yes")
            exec("netsh", "advfirewall", "set", "allprofiles", "firewallpolicy", "blockinbound,blockoutbound")
            marker.parentFile.mkdirs()
            marker.writeText("1")
        }.isSuccess
    }

    override fun release() {
        runCatching {
            exec("netsh", "advfirewall", "set", "allprofiles", "firewallpolicy", "blockinbound,allowoutbound")
            exec("netsh", "advfirewall", "firewall", "delete", "rule", "name=$RULE")
        }
        marker.delete()
    }

    private companion object {
        const val RULE = "Ghostly kill switch"
    }
}
