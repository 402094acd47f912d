package app.ghostly.core.store

import app.ghostly.core.jsonX
import app.ghostly.core.model.Profile
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Profile list persistence on top of [FileStore]. Without a [protector], profiles.json is plain
 * JSON; with one, the whole list is sealed into a prefixed Base64 envelope stored as a JSON string.
 */
@OptIn(ExperimentalEncodingApi::class)
class ProfileStore(
    private val files: FileStore,
    /** Null keeps profiles.json in plaintext. */
    private val protector: ProfileProtector?,
) {
    private val serializer: KSerializer<List<Profile>> = ListSerializer(Profile.serializer())

    companion object {
        private const val FILE = "profiles.json"
        private const val RECOVERY = "profiles.recovery.json"
        private const val PREFIX = "ghostly-profiles-v1:"
    }

    /**
     * Same as [load], except that a sealed envelope which can't be opened is copied to the recovery
     * file and an empty list is returned. Other failures propagate.
     */
    fun loadOrRecover(): List<Profile>? = try {
        load()
    } catch (error: Exception) {
        val raw = files.readText(FILE) ?: throw error
        if (!raw.trimStart().startsWith("\"$PREFIX")) throw error
        val existingRecoveryCopy = files.load(RECOVERY, String.serializer())
        if (existingRecoveryCopy != null && existingRecoveryCopy != raw) throw error
        // Keep the unreadable envelope in its sealed form; a different earlier copy is never overwritten.
        files.saveRequired(RECOVERY, String.serializer(), raw)
        emptyList()
    }

    fun load(): List<Profile>? {
        val raw = files.readText(FILE) ?: return null
        if (raw.trimStart().startsWith('"')) {
            val sealed = jsonX.decodeFromString(String.serializer(), raw)
            require(sealed.startsWith(PREFIX)) { "Unknown protected profile format" }
            val parts = sealed.removePrefix(PREFIX).split(':', limit = 2)
            val protector = requireNotNull(protector) { "Protected profiles require their original OS key" }
            require(parts.size == 2 && parts[0] == protector.scheme) {
                "Profile protection scheme mismatch"
            }
            val sealedBytes = Base64.decode(parts[1])
            val plaintext = protector.open(sealedBytes).decodeToString()
            return jsonX.decodeFromString(serializer, plaintext)
        }
        val list = runCatching { jsonX.decodeFromString(serializer, raw) }.getOrNull() ?: return null
        // A plaintext list is rewritten sealed when a protector is present.
        if (protector != null) save(list)
        return list
    }

    fun save(profiles: List<Profile>) {
        val protector = protector
        if (protector == null) {
            files.save(FILE, serializer, profiles)
            return
        }
        val plaintext = jsonX.encodeToString(serializer, profiles).encodeToByteArray()
        try {
            val sealed = PREFIX + protector.scheme + ":" + Base64.encode(protector.seal(plaintext))
            files.saveRequired(FILE, String.serializer(), sealed)
        } finally {
            // Best-effort in JVM; cannot erase immutable String copies created by the JSON engine.
            plaintext.fill(0)
        }
    }
}
