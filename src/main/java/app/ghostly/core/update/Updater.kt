/*
 * The self-updater: reads the release description from the update source, offers a version newer
 * than the running one, downloads its installer into the data dir (resumable, with progress),
 * checks size and SHA-256 and hands the file to the platform's install step. InstallTry keeps a
 * version whose install keeps failing from being offered to automatic checks again and again.
 */
package app.ghostly.core.update

import app.ghostly.core.jsonX
import app.ghostly.core.store.FileStore
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** A newer version on offer: what the banner shows, and where and how big its installer is. */
data class UpdateOffer(
    val version: String,
    val size: Long,
    val notes: List<String>,
    val url: String,
    val sha256: String,
)

/** Where the download and install of the offer stand. */
sealed class UpdateStep {
    data object Idle : UpdateStep()
    data class Downloading(val progress: Float) : UpdateStep()
    data object Verifying : UpdateStep()
    data object Installing : UpdateStep()
    data class Failed(val message: String) : UpdateStep()
}

class Updater(
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
    /**
     * Runs the verified installer (and quits the app); false when it could not be started. Null
     * where this host can't install updates.
     */
    var installer: (suspend (File) -> Boolean)? = null,
    private val source: String = SOURCE,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val _offer = MutableStateFlow<UpdateOffer?>(null)
    val offer: StateFlow<UpdateOffer?> = _offer
    private val _step = MutableStateFlow<UpdateStep>(UpdateStep.Idle)
    val step: StateFlow<UpdateStep> = _step

    private val dir = File(platform.dataDir, "update")
    private val store = FileStore(dir.path)
    /** The version the user hid; automatic checks don't offer it again this run. */
    private var dismissed: String? = null
    private var job: Job? = null

    private val client: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(HttpTimeout) {
                connectTimeoutMillis = 8_000
                socketTimeoutMillis = 30_000
            }
            expectSuccess = true
        }
    }

    /**
     * Reads the release description and offers its version when it is newer than the running
     * one. A manual check also offers a dismissed version or one whose installs kept failing.
     * Network and format errors are thrown.
     */
    suspend fun check(manual: Boolean): UpdateOffer? {
        val release = jsonX.decodeFromString(ReleaseFile.serializer(), client.get(source).bodyAsText())
        val version = release.version ?: return null
        val found = UpdateOffer(
            version, release.size, release.notes, source.substringBeforeLast('/') + "/" + SETUP, release.sha256,
        ).takeIf {
            newer(version, platform.appVersion) && (manual || (version != dismissed && !blocked(version)))
        }
        _offer.value = found
        return found
    }

    /** Downloads (or resumes) the offered installer, verifies it and starts the install. */
    fun install() {
        val offer = _offer.value ?: return
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            try {
                val part = download(offer)
                _step.value = UpdateStep.Verifying
                if (!verified(part, offer)) {
                    part.delete()
                    _step.value = UpdateStep.Failed(tr("Файл обновления повреждён — скачай ещё раз"))
                    return@launch
                }
                val setup = File(dir, part.name.removeSuffix(".part"))
                Files.move(part.toPath(), setup.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // Only the hand-off needs an installer: the verified file stays for one.
                val run = installer ?: run {
                    _step.value = UpdateStep.Failed(tr("Обновление ставится само только в Windows"))
                    return@launch
                }
                val last = store.load(TRIES, InstallTry.serializer())?.takeIf { it.version == offer.version }
                store.save(TRIES, InstallTry.serializer(), InstallTry(offer.version, (last?.count ?: 0) + 1, now()))
                _step.value = UpdateStep.Installing
                if (!run(setup)) _step.value = UpdateStep.Failed(tr("Не удалось запустить установку"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _step.value = UpdateStep.Failed(tr("Не удалось скачать обновление: {0}", e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /** Stops the download; the part already on disk is resumed by the next [install]. */
    fun pauseDownload() {
        job?.cancel()
        job = null
        _step.value = UpdateStep.Idle
    }

    fun reset() {
        _step.value = UpdateStep.Idle
    }

    /** Hides the current offer; automatic checks skip its version from now on. */
    fun dismiss() {
        dismissed = _offer.value?.version ?: dismissed
        _offer.value = null
    }

    private fun blocked(version: String): Boolean {
        val t = store.load(TRIES, InstallTry.serializer()) ?: return false
        return t.version == version && t.count >= MAX_TRIES && now() - t.atMs < RETRY_AFTER_MS
    }

    private suspend fun download(offer: UpdateOffer): File {
        dir.mkdirs()
        val part = File(dir, "Ghostly-setup-${offer.version}.exe.part")
        var done = part.length()
        if (offer.size > 0 && done >= offer.size) return part
        _step.value = UpdateStep.Downloading(if (offer.size > 0) done.toFloat() / offer.size else 0f)
        client.prepareGet(offer.url) {
            if (done > 0) header(HttpHeaders.Range, "bytes=$done-")
        }.execute { resp ->
            // A server that ignores Range sends the whole file again.
            if (resp.status != HttpStatusCode.PartialContent) done = 0
            val total = if (offer.size > 0) offer.size else done + (resp.contentLength() ?: 0)
            val body = resp.bodyAsChannel()
            FileOutputStream(part, done > 0).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = body.readAvailable(buf, 0, buf.size)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) _step.value = UpdateStep.Downloading((done.toFloat() / total).coerceAtMost(1f))
                }
            }
        }
        return part
    }

    private fun verified(file: File, offer: UpdateOffer): Boolean {
        if (offer.size > 0 && file.length() != offer.size) return false
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { s ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }.equals(offer.sha256, ignoreCase = true)
    }

    companion object {
        /** The release description; `-Dghostly.updates=<URL of release.json>` points it elsewhere. */
        val SOURCE: String get() = System.getProperty("ghostly.updates") ?: "https://ghostly.example/download/desktop/release.json"
        /** The installer's name, next to the release description. */
        const val SETUP = "Ghostly-setup.exe"
        const val TRIES = "install-try.json"
        /** After this many failed installs of one version, automatic checks skip it for [RETRY_AFTER_MS]. */
        const val MAX_TRIES = 3
        const val RETRY_AFTER_MS = 24 * 60 * 60 * 1000L

        /** Dotted versions compared number by number: 1.10.0 is newer than 1.9.2. */
        fun newer(version: String, than: String): Boolean {
            fun parts(v: String) = v.trim().removePrefix("v").split('.').map { p -> p.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            val a = parts(version)
            val b = parts(than)
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}
