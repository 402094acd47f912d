/*
 * Carries two alert flags; NONE turns both off.
 */
package app.ghostly.core.vpn

/** Whether to alert the user by vibration and/or sound. */
data class Feedback(val vibrate: Boolean, val sound: Boolean) {
    companion object {
        val NONE = Feedback(vibrate = false, sound = false)
    }
}
