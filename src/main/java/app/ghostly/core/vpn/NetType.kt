/*
 * Kinds of network link a connection can be tagged with.
 */
package app.ghostly.core.vpn

enum class NetType { WIFI, CELLULAR, ETHERNET, UNKNOWN }
