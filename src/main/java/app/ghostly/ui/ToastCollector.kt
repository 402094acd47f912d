/*
 * Shows each emitted string as the toast for 3200 ms, then clears it unless the toast now holds
 * another message.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(
    private val toast: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        setToast(toast, value)
        // The flow's next value waits until this delay ends, because collect calls emit
        // sequentially.
        delay(3200)
        // clear only if a newer toast hasn't replaced this one
        if (currentToast(toast) == value) setToast(toast, null)
    }
}
