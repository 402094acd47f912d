/*
 * Six status values; visible to the Home screen.
 */
package app.ghostly.ui.screens

internal enum class StatusLine { SINGING, CONNECTED, FAILED, CONNECTING, DISCONNECTING, IDLE }
