/*
 * Drives the tab peek from a back-gesture progress flow and resets it to 0 whether the flow
 * completes or is cancelled.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.runtime.MutableState
import androidx.compose.ui.backhandler.BackEventCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

@OptIn(ExperimentalComposeUiApi::class)
internal class TabPeekWatcher(
    private val tabPeek: MutableFloatState,
    private val tab: MutableState<Tab>,
) {
    // Back gesture: the peek follows the gesture's progress. A completed gesture resets the
    // peek and returns to Home; a cancelled one just resets the peek.
    suspend fun run(progress: Flow<BackEventCompat>) {
        try {
            progress.collect(TabPeekCollector(tabPeek))
            // Reached only when the flow completes normally, which Compose's predictive back
            // handling signals for a committed gesture.
            setTabPeek(tabPeek, 0f)
            setTab(tab, Tab.HOME)
        } catch (c: CancellationException) {
            setTabPeek(tabPeek, 0f)
            // Rethrowing keeps the cancellation propagating, so the collecting coroutine still
            // ends as cancelled.
            throw c
        }
    }
}
