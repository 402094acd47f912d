package app.ghostly.core.account

import java.security.MessageDigest

object Sha256 {
    /** Lowercase hex SHA-256 of the UTF-8 bytes of [s]. */
    fun hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
