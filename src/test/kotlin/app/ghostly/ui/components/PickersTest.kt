package app.ghostly.ui.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class PickersTest {
    @Test
    fun stepperStopsAtItsBounds() = runComposeUiTest {
        var v by mutableStateOf(2)
        setContent { Stepper(v, 1, 3, { v = it }, labelFor = { "$it дн." }) }
        onNodeWithContentDescription("Больше").performClick()
        assertEquals(3, v)
        onNodeWithText("3 дн.").assertExists()
        onNodeWithContentDescription("Больше").assertIsNotEnabled()
        onNodeWithContentDescription("Меньше").performClick().performClick()
        assertEquals(1, v)
        onNodeWithContentDescription("Меньше").assertIsNotEnabled()
    }

    @Test
    fun segmentedMarksThePickedOption() = runComposeUiTest {
        var mode by mutableStateOf(0)
        setContent { Segmented(listOf(0 to "Тариф", 1 to "По дням"), mode, { mode = it }) }
        onNodeWithText("Тариф").assertIsSelected()
        onNodeWithText("По дням").performClick().assertIsSelected()
        assertEquals(1, mode)
        onNodeWithText("Тариф").assertIsNotSelected()
    }

    @Test
    fun hoverPlaysTheSoundTheRootProvides() = runComposeUiTest {
        var played = 0
        setContent {
            CompositionLocalProvider(LocalHoverSound provides { played++ }) { AccentButton("Ок", {}) }
        }
        onNodeWithText("Ок").performMouseInput { enter(center) }
        waitForIdle()
        assertEquals(1, played)
    }
}
