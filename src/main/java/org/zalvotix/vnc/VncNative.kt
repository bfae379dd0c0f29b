/*
 * The VNC server, libvncserver through the JNI glue in src/main/c. The C side calls back into
 * onViewers and onPointer from its own threads.
 */
package org.zalvotix.vnc

import java.nio.ByteBuffer

object VncNative {
    init { System.loadLibrary("librevnc") }

    /** Listens on [address] and [port] only, with [password]; false when that can't be had. */
    external fun start(port: Int, password: String, w: Int, h: Int, address: String): Boolean
    external fun stop()
    /** Copies one RGBA frame, [rowStride] bytes a row, into the framebuffer. */
    external fun frame(buffer: ByteBuffer, w: Int, h: Int, rowStride: Int)
    /** Whether the viewer is shown the phone's pointer. */
    external fun cursor(show: Boolean)

    @JvmStatic
    fun onViewers(count: Int, joined: Boolean) {
        VncCore.viewers = count
        if (joined) VncCore.onViewerConnected?.invoke()
    }

    @JvmStatic
    fun onPointer(mask: Int, x: Int, y: Int) {
        VncAccessService.instance?.pointer(mask, x, y)
    }
}
