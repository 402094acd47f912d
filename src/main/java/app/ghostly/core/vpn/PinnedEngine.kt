/*
 * Builds a Ktor client on OkHttp whose resolver answers the pinned host from a fixed address, so
 * request URLs still name the real host.
 */
package app.ghostly.core.vpn

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetAddress
import okhttp3.Dns

/**
 * OkHttp-backed Ktor client whose DNS resolves [host] to the fixed [address],
 * so requests keep using the real hostname; other names use the system resolver.
 */
object PinnedEngine {
    fun client(host: String, address: String, configure: (HttpClientConfig<*>) -> Unit): HttpClient =
        HttpClient(OkHttp) {
            engine {
                config {
                    dns(object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> =
                            if (hostname.equals(host, ignoreCase = true)) {
                                InetAddress.getAllByName(address).asList()
                            } else {
                                Dns.SYSTEM.lookup(hostname)
                            }
                    })
                }
            }
            // Caller settings are applied on the same builder after the engine setup.
            configure(this)
        }
}
