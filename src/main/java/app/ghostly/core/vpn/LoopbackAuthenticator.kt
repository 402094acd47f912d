/*
 * Installs a process-wide Authenticator, at most once, that hands LoopbackAuth's user and pass
 * only to SOCKS requests whose target is a loopback address.
 */
package app.ghostly.core.vpn

import java.net.Authenticator
import java.net.InetAddress
import java.net.PasswordAuthentication

/** counterpart of LoopbackAuth: installs a default java.net.Authenticator that serves the user+pass
 *  to loopback SOCKS proxies ONLY and declines anything aiming elsewhere.
 */
object LoopbackAuthenticator {
    @Volatile private var installed = false

    @Synchronized
    fun install() {
        // Repeat calls return here, and @Synchronized stops two threads from both installing.
        if (installed) return
        installed = true
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                // A request whose protocol is null or not SOCKS gets no credentials.
                if (!requestingProtocol.orEmpty().startsWith("SOCKS", ignoreCase = true)) return null
                val site = requestingSite
                    ?: runCatching { InetAddress.getByName(requestingHost) }.getOrNull()
                if (site == null || !site.isLoopbackAddress) return null // only answer the local proxy
                // Each request gets a new char array of the password.
                return PasswordAuthentication(LoopbackAuth.user, LoopbackAuth.pass.toCharArray())
            }
        })
    }
}
