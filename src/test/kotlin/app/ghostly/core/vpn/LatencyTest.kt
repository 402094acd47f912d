package app.ghostly.core.vpn

import kotlin.test.Test
import kotlin.test.assertEquals

class LatencyTest {
    @Test
    fun settleTakesTheLowerMedianOfAnsweredSamples() {
        assertEquals(40L, Latency.settle(listOf(0L, 40L, 30L, 50L)))
        assertEquals(30L, Latency.settle(listOf(30L, 40L)))
        assertEquals(-1L, Latency.settle(listOf(0L, -1L)))
    }
}
