/*
 * Tests FrameKeeper with a hand-set clock and copy and close callbacks that log into lists. A null
 * from onFrame or onRetry means nothing is held; a number is the milliseconds left to wait.
 */
package org.zalvotix.vnc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FrameKeeperTest {
    private var clock = 0L
    private val copied = mutableListOf<String>()
    private val closed = mutableListOf<String>()
    private val keeper = FrameKeeper<String>(1000, { clock }, { copied += it }, { closed += it })

    @Test fun withoutViewersCopiesAtMostOncePerIdleInterval() {
        assertNull(keeper.onFrame("a", 0))
        clock = 300
        // At 300 ms, 700 of the 1000 ms interval remain, so b is held until the retry at 1000
        // copies it.
        assertEquals(700L, keeper.onFrame("b", 0))
        clock = 1000
        assertNull(keeper.onRetry(0))
        assertEquals(listOf("a", "b"), copied)
        // A viewer gets every frame at once.
        assertNull(keeper.onFrame("c", 1))
        assertEquals(listOf("a", "b", "c"), copied)
    }

    @Test fun retryDelayStaysWithinOneAndIdle() {
        keeper.onFrame("a", 0)
        clock = 999
        assertEquals(1L, keeper.onFrame("b", 0))
        // A clock that went back still waits no longer than idleMs.
        clock = -5000
        assertEquals(1000L, keeper.onRetry(0))
        assertNull(FrameKeeper<String>(1000, { 0 }, {}, {}).onRetry(0))
    }

    @Test fun everyFrameIsClosedExactlyOnce() {
        keeper.onFrame("copied", 0)
        clock = 10
        // The held superseded closes when dropped replaces it; the second drop closes nothing
        // more.
        keeper.onFrame("superseded", 0)
        keeper.onFrame("dropped", 0)
        keeper.drop()
        keeper.drop()
        assertEquals(listOf("copied", "superseded", "dropped"), closed)
        // A copy that throws still closes its frame.
        val failing = FrameKeeper<String>(1000, { 0 }, { error("boom") }, { closed += it })
        runCatching { failing.onFrame("thrown", 1) }
        assertEquals(listOf("copied", "superseded", "dropped", "thrown"), closed)
    }

    @Test fun heldFrameIsFlushedWhenAViewerConnects() {
        keeper.onFrame("a", 0)
        clock = 10
        keeper.onFrame("b", 0)
        // Connecting copies the held b at once, leaving no retry; a second connect does nothing.
        keeper.onViewerConnected()
        assertEquals(listOf("a", "b"), copied)
        assertNull(keeper.onRetry(0))
        keeper.onViewerConnected()
        assertEquals(listOf("a", "b"), closed)
    }
}
