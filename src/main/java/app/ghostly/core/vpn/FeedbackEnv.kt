/*
 * Snapshot of screen, lock, visibility, ringer and do-not-disturb state used to gate feedback.
 */
package app.ghostly.core.vpn

data class FeedbackEnv(
    val screenOn: Boolean,
    val locked: Boolean,
    val appShown: Boolean,
    val ringer: Ringer,
    val dnd: Boolean,
)
