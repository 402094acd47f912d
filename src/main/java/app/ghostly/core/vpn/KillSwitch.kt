/*
 * Contract for a wall over traffic: check unavailableReason, engage, and later release.
 */
package app.ghostly.core.vpn

interface KillSwitch {
    val engaged: Boolean                       // the wall is up right now
    fun unavailableReason(): String?           // null = available; else says why not
    fun engage(): Boolean                      // raise the wall; false if it couldn't stick
    fun release()                              // lower the wall
}
