/*
 * Lists three sort modes; internal, so the Servers screen and its rows share it.
 */
package app.ghostly.ui.screens

internal enum class Sort { LIST, PING, NAME }
