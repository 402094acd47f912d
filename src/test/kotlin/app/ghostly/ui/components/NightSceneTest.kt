/*
 * Renders NightScene with a pinned time and weather and samples pixels. It checks that every orb
 * state draws, that the sky colour changes with the orb state, that late night is dark and noon
 * brighter, and that the ghost's tap handler fires. The ghostly.sky property takes a time and a
 * weather word, as in 23:30,snow, and is cleared after each test.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class NightSceneTest {
    @AfterTest
    fun unpin() { System.clearProperty("ghostly.sky") }

    /** Composes the scene with a ghost spot and a horizon, and returns the sky's top-left colour. */
    private fun skyAt(orbs: List<OrbState>): List<Color> {
        val seen = ArrayList<Color>()
        runComposeUiTest {
            // orbs.first() seeds the state, so an empty list throws. Later entries are swapped
            // into the same composition, not composed afresh.
            var orb by mutableStateOf(orbs.first())
            setContent {
                NightScene(NightState(), orb, "home", Modifier.size(400.dp, 300.dp)) {
                    // The sky box spans the full width and the top 180 dp, so pixel (2, 2) falls
                    // on it and outside the 80 dp ghost box placed at 150 by 90 dp.
                    Box(Modifier.fillMaxWidth().height(180.dp).nightSky("home"))
                    Box(Modifier.padding(150.dp, 90.dp).size(80.dp).nightGhost("home", "Ghost"))
                }
            }
            for (o in orbs) {
                orb = o
                // The test waits for the orb change to settle before capturing, so each sample
                // reflects the new state.
                waitForIdle()
                seen += onRoot().captureToImage().toPixelMap()[2, 2]
            }
        }
        return seen
    }

    @Test
    fun drawsForEveryOrbStateAndFollowsEnergy() {
        System.setProperty("ghostly.sky", "23:30,snow")
        val sky = skyAt(OrbState.entries)
        assertEquals(OrbState.entries.size, sky.size)
        // IDLE and CONNECTED must give different colours at the sampled pixel.
        assertNotEquals(sky[OrbState.IDLE.ordinal], sky[OrbState.CONNECTED.ordinal])
        // Late at night the sky is dark.
        assertTrue(sky.all { it.red + it.green + it.blue < 0.5f }, "$sky")
    }

    @Test
    fun noonRainIsBrighterThanNightSnow() {
        System.setProperty("ghostly.sky", "23:30,snow")
        val night = skyAt(listOf(OrbState.CONNECTED)).single()
        System.setProperty("ghostly.sky", "12:00,rain")
        val noon = skyAt(listOf(OrbState.CONNECTED)).single()
        // Each channel runs from 0 to 1, so the noon sum must beat the night sum by more than half
        // a channel.
        assertTrue(noon.red + noon.green + noon.blue > night.red + night.green + night.blue + 0.5f, "$night $noon")
    }

    @Test
    fun tappingTheGhostRunsOnTap() {
        var taps = 0
        runComposeUiTest {
            setContent {
                NightScene(NightState(), OrbState.IDLE, "home") {
                    Box(Modifier.size(80.dp).nightGhost("home", "Ghost") { taps++ })
                }
            }
            // The ghost is found by the content description passed as nightGhost's second
            // argument.
            onNodeWithContentDescription("Ghost").performClick()
            waitForIdle()
        }
        assertEquals(1, taps)
    }
}
