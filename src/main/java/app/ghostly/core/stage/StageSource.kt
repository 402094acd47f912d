/*
 * Contract for a playback source: it publishes audio and track state as flows, gives a position on
 * demand, and is run with start and stop. By default it needs no setup.
 */
package app.ghostly.core.stage

import app.ghostly.i18n.tr

import kotlinx.coroutines.flow.StateFlow

interface StageSource {
    val audio: StateFlow<StageAudio>
    val track: StateFlow<NowPlaying>

    /** Non-null when this source requires user setup before it can connect; null once ready. */
    val setupNeeded: StateFlow<String?> get() = NoSetup
    /** Human-readable label for where playback happens. */
    val whereLabel: String get() = tr("на компьютере")
    /** Trigger whatever the source needs to resolve [setupNeeded]. */
    fun requestSetup() {}
    fun positionMs(): Long
    fun start()
    fun stop()
}
