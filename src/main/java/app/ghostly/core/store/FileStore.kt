/*
 * Keeps JSON and raw text files under one directory: load and readText return null when a file is
 * missing or unreadable, save and writeText swallow errors, and only saveRequired lets write
 * failures reach the caller.
 */
package app.ghostly.core.store

import app.ghostly.core.jsonX
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.serialization.KSerializer

/**
 * Small typed JSON-file store under a directory. [saveRequired] writes to a temp file and then
 * moves it into place; the other operations swallow failures.
 */
class FileStore(private val dir: String) {

    /**
     * A failure to create the directory is ignored here, so it only shows up later when a read or
     * write fails.
     */
    init {
        runCatching { SystemFileSystem.createDirectories(Path(dir), mustCreate = false) }
    }

    fun <T> load(name: String, serializer: KSerializer<T>): T? = runCatching {
        val file = Path(dir, name)
        // Because runCatching is inline, this return exits load itself with null.
        if (!SystemFileSystem.exists(file)) return null
        val text = SystemFileSystem.source(file).buffered().use { it.readString() }
        jsonX.decodeFromString(serializer, text)
    }.getOrNull()

    fun <T> save(name: String, serializer: KSerializer<T>, value: T) {
        runCatching { saveRequired(name, serializer, value) }
    }

    fun <T> saveRequired(name: String, serializer: KSerializer<T>, value: T) {
        // The sibling "name.tmp" is replaced on each save, so two concurrent saves of one name
        // share it.
        val tmp = Path(dir, name + ".tmp")
        SystemFileSystem.sink(tmp).buffered().use { it.writeString(jsonX.encodeToString(serializer, value)) }
        SystemFileSystem.atomicMove(tmp, Path(dir, name))
    }

    /** Read/write a raw text file. */
    fun readText(name: String): String? = runCatching {
        val file = Path(dir, name)
        if (!SystemFileSystem.exists(file)) null
        else SystemFileSystem.source(file).buffered().use { it.readString() }
    }.getOrNull()

    fun writeText(name: String, text: String) {
        runCatching {
            // Unlike saveRequired, this writes straight into the target, so a failure midway can
            // leave a partial file.
            SystemFileSystem.sink(Path(dir, name)).buffered().use { it.writeString(text) }
        }
    }

    fun path(name: String): String = Path(dir, name).toString()
}
