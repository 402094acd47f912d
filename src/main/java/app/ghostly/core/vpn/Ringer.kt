/*
 * Lists three ringer modes: normal, vibrate and silent.
 */
package app.ghostly.core.vpn

enum class Ringer { NORMAL, VIBRATE, SILENT }
