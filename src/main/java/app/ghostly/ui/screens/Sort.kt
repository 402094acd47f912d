/*
 * Lists three sort modes; private, so only this file sees it.
 */
package app.ghostly.ui.screens

private enum class Sort { LIST, PING, NAME }
