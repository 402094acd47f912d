/*
 * Turns the haptic and sound toggles plus a device-state snapshot into the feedback channels that
 * may play, and separately answers whether ambient feedback is allowed.
 */
package app.ghostly.core.vpn

object FeedbackPolicy {
    // feedback not triggered by the user only plays while the app is visibly in use and the device isn't quiet;
    // user actions still get feedback, limited by the ringer mode and do-not-disturb
    fun decide(fromUser: Boolean, haptics: Boolean, sounds: Boolean, env: FeedbackEnv?): Feedback {
        // no environment available → honor the toggles
        if (env == null) return Feedback(haptics, sounds)
        // Feedback the user didn't trigger is dropped if the screen is off, locked, or the app
        // isn't shown.
        if (!fromUser && (!env.screenOn || env.locked || !env.appShown)) return Feedback.NONE
        val quiet = env.dnd || env.ringer == Ringer.SILENT
        if (!fromUser && quiet) return Feedback.NONE
        // For user actions, SILENT removes haptics, and sound needs a NORMAL ringer without
        // do-not-disturb, so VIBRATE keeps only haptics.
        return Feedback(
            haptics && env.ringer != Ringer.SILENT,
            sounds && !quiet && env.ringer == Ringer.NORMAL,
        )
    }
    /**
     * A null snapshot allows, otherwise every condition must favour feedback.
     */
    fun ambientAllowed(env: FeedbackEnv?): Boolean = env == null
        || (env.screenOn && !env.locked && env.appShown && !env.dnd && env.ringer == Ringer.NORMAL)
}
