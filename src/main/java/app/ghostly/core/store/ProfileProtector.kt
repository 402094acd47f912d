package app.ghostly.core.store

/**
 * Envelope used to seal and open profile data at rest.
 */
interface ProfileProtector {
    /** Identifier written into the sealed envelope. */
    val scheme: String
    fun seal(plaintext: ByteArray): ByteArray
    fun open(ciphertext: ByteArray): ByteArray
}
