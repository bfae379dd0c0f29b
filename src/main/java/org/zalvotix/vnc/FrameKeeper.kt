/*
 * Throttles copying of captured frames so that, with no viewer, copies happen at most once per
 * idleMs while the newest frame is kept. A non-null delay from onFrame or onRetry tells the caller
 * when to call onRetry. onViewerConnected flushes the held frame. Each frame passed in is closed
 * once: after copying, or when it is superseded or dropped.
 */
package org.zalvotix.vnc

/**
 * Holds the single newest captured frame and decides when it gets copied.
 *
 * With a viewer, every frame is copied right away. With no viewer, a frame is
 * copied only when at least [idleMs] have passed since the last copy;
 * otherwise it is held and a retry delay is returned.
 *
 * Pure logic, no Android types: time and copying are injected.
 */
class FrameKeeper<I>(
    private val idleMs: Long,
    private val now: () -> Long,
    private val copy: (I) -> Unit,
    private val close: (I) -> Unit,
) {
    private var held: I? = null
    /**
     * Long.MIN_VALUE / 2 makes the first frame due at once while keeping now() - last from
     * overflowing.
     */
    private var last = Long.MIN_VALUE / 2

    val hasHeld: Boolean get() = held != null

    private fun due(viewers: Int) = viewers > 0 || now() - last >= idleMs

    private fun copyAndClose(img: I) {
        // Stamped before copying, so a copy that throws still counts toward the idle interval.
        last = now()
        try {
            copy(img)
        } finally {
            close(img)
        }
    }

    private fun dropHeldImage() {
        held?.let {
            held = null
            close(it)
        }
    }

    /** Take the newest frame from the capture callback (ownership transfers in). */
    fun onFrame(img: I, viewers: Int): Long? {
        // The previous frame, when never copied, is superseded: close it.
        dropHeldImage()
        if (due(viewers)) {
            copyAndClose(img)
            return null
        }
        // Example: idleMs 1000, last copy at 5000, frame at 5300 with no viewer: held, and 700 is
        // returned.
        held = img
        return retryIn()
    }

    /** Resolve a reschedule. A non-null result is the next delay. */
    fun onRetry(viewers: Int): Long? {
        // Null when nothing is held, for example after onViewerConnected already flushed it.
        val img = held ?: return null
        if (due(viewers)) {
            held = null
            copyAndClose(img)
            return null
        }
        return retryIn()
    }

    /**
     * A viewer connected: a held frame is copied now, not at the next idle
     * beat. No-op without a held frame.
     */
    fun onViewerConnected() {
        val img = held ?: return
        held = null
        copyAndClose(img)
    }

    fun drop() = dropHeldImage()

    /** The delay until a held frame is due, kept within 1..idleMs. */
    private fun retryIn() = (idleMs - (now() - last)).coerceIn(1, idleMs)
}
