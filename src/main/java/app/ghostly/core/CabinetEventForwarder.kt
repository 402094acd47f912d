/*
 * Forwards each string it is invoked with to controller._events through emit.
 */
package app.ghostly.core

internal class CabinetEventForwarder(private val controller: GhostlyController) : suspend (String) -> Unit {
    override suspend operator fun invoke(message: String) {
        controller._events.emit(message)
    }
}
