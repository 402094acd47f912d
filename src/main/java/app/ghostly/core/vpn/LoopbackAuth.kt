/*
 * Builds a random user and pass once per process from UUID bytes mapped onto a fixed alphabet.
 */
package app.ghostly.core.vpn

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/** per-process SOCKS5 credential for the loopback proxy, so that only holders of user+pass can use it.
 */
object LoopbackAuth {
    val user: String = "g" + token(10)
    val pass: String = token(24)

    @OptIn(ExperimentalUuidApi::class)
    private fun token(length: Int): String {
        val src = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
        // enough random uuid bytes to cover `length` characters
        val b = (0..(length / 16)).flatMap { Uuid.random().toByteArray().asList() }
        // Each byte is read as 0..255, and its remainder by the alphabet size picks the character.
        return (0 until length).joinToString("") { src[(b[it].toInt() and 0xff) % src.length].toString() }
    }
}
