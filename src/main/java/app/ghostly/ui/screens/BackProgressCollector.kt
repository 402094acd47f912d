/*
 * Copies predictive back-gesture progress into a float state that composables can read while the
 * swipe runs.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector

/**
 * Переносит прогресс жеста «назад» в состояние peek.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class BackProgressCollector(private val peek: MutableFloatState) :
    FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Each event overwrites the previous value, so only the latest progress is kept.
        peek.floatValue = value.progress
    }
}
