/*
 * The kinds of haptic pulse that can be requested.
 */
package app.ghostly.core.vpn

enum class Haptic { TICK, CLICK, HEAVY, SUCCESS, ERROR }
