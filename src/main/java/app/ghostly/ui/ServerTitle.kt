/*
 * Bundles a server's display text; flag and subtitle may be absent.
 */
package app.ghostly.ui

data class ServerTitle(val flag: String?, val title: String, val subtitle: String?)
