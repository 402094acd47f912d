/*
 * Holds upload and download speeds and running totals, each defaulting to zero.
 */
package app.ghostly.core.vpn

data class Traffic(val upSpeed: Long = 0, val downSpeed: Long = 0, val upTotal: Long = 0, val downTotal: Long = 0)
