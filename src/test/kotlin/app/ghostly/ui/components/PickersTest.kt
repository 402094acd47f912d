/*
 * Exercises small input widgets: Stepper's bounds and disabling, Segmented's selection, the hover
 * sound a root supplies through LocalHoverSound, and the sheen modifier returning to rest when
 * hover ends early. Each test keeps the value in a mutableStateOf that the widget's callback
 * writes, so a click shows up both in the variable and in the recomposed nodes.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class PickersTest {
    @Test
    fun stepperStopsAtItsBounds() = runComposeUiTest {
        var v by mutableStateOf(2)
        // The bounds are 1 and 3 and the start is 2, so one step up reaches the top and two steps
        // down from there reach the bottom.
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
            // The provided lambda replaces the root's sound, so the counter records how often
            // hover plays it.
            CompositionLocalProvider(LocalHoverSound provides { played++ }) { AccentButton("Ок", {}) }
        }
        onNodeWithText("Ок").performMouseInput { enter(center) }
        waitForIdle()
        // Entering once plays the sound exactly once.
        assertEquals(1, played)
    }

    @Test
    fun sheenRunsToRestWhenTheHoverEndsMidSweep() = runComposeUiTest {
        // The manual clock makes the 200 ms hover and the 1000 ms settle time exact.
        mainClock.autoAdvance = false
        setContent {
            val hover = remember { MutableInteractionSource() }
            // hoverable and sheen share one interaction source, so the sheen sees the same enter
            // and exit. The black background makes any sheen left on screen show as red above
            // zero.
            Box(Modifier.size(100.dp).background(Color.Black).hoverable(hover).sheen(hover, strength = 1f).testTag("card"))
        }
        onNodeWithTag("card").performMouseInput { enter(center) }
        mainClock.advanceTimeBy(200)
        onNodeWithTag("card").performMouseInput { exit() }
        mainClock.advanceTimeBy(1000)
        val px = onNodeWithTag("card").captureToImage().toPixelMap()
        // Every pixel of the middle row must stay near black, meaning the sheen left no trace
        // after the hover ended partway through.
        assertTrue((0 until px.width).all { x -> px[x, px.height / 2].red < 0.05f })
    }
}
