package app.ghostly.core.xray

/** A loopback SOCKS5 inbound of the running core, with the user and password it asks for. */
data class LocalProxy(val host: String = "127.0.0.1", val port: Int, val user: String, val pass: String)
