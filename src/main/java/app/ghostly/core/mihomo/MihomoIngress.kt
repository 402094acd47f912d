package app.ghostly.core.mihomo

import app.ghostly.core.xray.LocalProxy

/**
 * The local endpoints mihomo opens for one session: the external controller on
 * [controllerPort], authed with [secret].
 */
data class MihomoIngress(
    val controllerPort: Int,
    val secret: String,
    /** mixed HTTP+SOCKS listener for the in-app tunnel; 0 = none. */
    val appPort: Int = 0,
    /** the in-app-tunnel upstream; null when unused. */
    val proxy: LocalProxy? = null,
    /** name of the executable serving [proxy]; its own traffic goes direct. */
    val proxyProcess: String? = null,
    /** loopback HTTP proxy for OS traffic; 0 = none. */
    val osHttpPort: Int = 0,
    /** TUN settings for in-process OS capture; null when unused. */
    val tun: Tun? = null,
) {
    /** Name and MTU of the TUN interface. */
    data class Tun(val name: String, val mtu: Int)
}
