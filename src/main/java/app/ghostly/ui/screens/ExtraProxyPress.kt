/*
 * Runs an endless pointer loop on the Initial pass, so a modified click on a proxy card updates
 * the selection before child handlers see it, while plain clicks pass through untouched.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

import app.ghostly.core.model.ExtraProxy

/** Жест для прокси-карточек: ⌘/Ctrl/Shift-click меняет множественный выбор и поглощает нажатие до отпускания. */
internal suspend fun AwaitPointerEventScope.handleExtraProxyPress(
    extra: ExtraProxy,
    order: List<String>,
    selection: MutableState<ProxySelection>,
) {
    var consumingPress = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val modifiers = event.keyboardModifiers
        if (event.type == PointerEventType.Press &&
            event.buttons.isPrimaryPressed &&
            (modifiers.isCtrlPressed || modifiers.isMetaPressed || modifiers.isShiftPressed)
        ) {
            // Ctrl or Meta toggles and Shift selects a range; with Shift plus Ctrl the range is
            // added to the current selection.
            selection.value = selection.value.click(
                id = extra.id,
                order = order,
                toggle = modifiers.isCtrlPressed || modifiers.isMetaPressed,
                range = modifiers.isShiftPressed,
            )
            // After a modified press, every later event is consumed until the pointer lifts, so
            // the card's own click handler does not also fire.
            consumingPress = true
        }
        if (consumingPress) {
            event.changes.forEach { it.consume() }
            // Stops consuming on a Release event or once no change is still pressed, whichever
            // comes first.
            if (event.type == PointerEventType.Release || event.changes.none { it.pressed }) {
                consumingPress = false
            }
        }
    }
}
