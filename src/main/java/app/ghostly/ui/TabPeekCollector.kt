/*
 * Mirrors each back event's progress into the tab peek float state, so the peek tracks the gesture
 * as it moves.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector

@OptIn(ExperimentalComposeUiApi::class)
internal class TabPeekCollector(
    private val tabPeek: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        setTabPeek(tabPeek, value.progress)
    }
}
