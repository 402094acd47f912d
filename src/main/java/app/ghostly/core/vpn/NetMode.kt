/*
 * The three network modes: open, whitelist and offline.
 */
package app.ghostly.core.vpn

enum class NetMode { OPEN, WHITELIST, OFFLINE }
