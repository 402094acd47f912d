/*
 * Five switch actions; private, so visible only within this file.
 */
package app.ghostly.ui.screens

private enum class SwitchKind { CONNECT, DISCONNECT, CANCEL, WAIT, RETRY }
