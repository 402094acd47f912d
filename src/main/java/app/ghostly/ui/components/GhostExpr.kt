/*
 * Lists the ghost's expressions; NONE is the resting one that the delayed reset restores.
 */
package app.ghostly.ui.components

enum class GhostExpr { NONE, GIGGLE, WINK, SURPRISED, LOVE, DIZZY }
