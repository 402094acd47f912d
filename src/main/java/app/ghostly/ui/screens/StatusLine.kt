/*
 * Six status values; private, so nothing outside this file uses them.
 */
package app.ghostly.ui.screens

private enum class StatusLine { SINGING, CONNECTED, FAILED, CONNECTING, DISCONNECTING, IDLE }
