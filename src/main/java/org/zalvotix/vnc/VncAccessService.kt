/*
 * The accessibility service that lets a viewer control the phone: its clicks and drags, in capture
 * coordinates, become gestures on the screen.
 */
package org.zalvotix.vnc

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent

class VncAccessService : AccessibilityService() {
    private var path: Path? = null
    private var downAt = 0L

    override fun onServiceConnected() { instance = this; VncCore.refresh() }
    override fun onDestroy() { instance = null; super.onDestroy() }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** One pointer event: button 1 down starts a stroke, moves extend it, release performs it. */
    @Synchronized
    fun pointer(mask: Int, x: Int, y: Int) {
        if (VncCore.captureW <= 0 || VncCore.captureH <= 0) return
        val px = x * VncCore.screenW.toFloat() / VncCore.captureW
        val py = y * VncCore.screenH.toFloat() / VncCore.captureH
        val down = mask and 1 != 0
        val p = path
        when {
            down && p == null -> {
                path = Path().apply { moveTo(px, py); lineTo(px, py) }
                downAt = SystemClock.uptimeMillis()
            }
            down && p != null -> p.lineTo(px, py)
            !down && p != null -> {
                path = null
                val ms = (SystemClock.uptimeMillis() - downAt).coerceIn(1, GestureDescription.getMaxGestureDuration())
                dispatchGesture(
                    GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(p, 0, ms)).build(),
                    null, null,
                )
            }
        }
    }

    companion object {
        @Volatile var instance: VncAccessService? = null
    }
}
