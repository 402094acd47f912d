/*
 * Five switch actions; visible to the Home screen.
 */
package app.ghostly.ui.screens

internal enum class SwitchKind { CONNECT, DISCONNECT, CANCEL, WAIT, RETRY }
