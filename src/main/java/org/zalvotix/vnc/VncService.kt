/*
 * Mirrors the screen through MediaProjection into an ImageReader, hands frames to the native VNC
 * server through FrameKeeper, and keeps that server listening on the network ShareOn picks.
 * onStartCommand only routes intents. Capture, network and teardown work runs as posts to one
 * HandlerThread, and the projection, display, network and reader callbacks are all given that
 * handler. So begin, applyNetwork, fitSize, teardown and the frame callback run one at a time and
 * share their fields without locks. begin always tears down first, and shutdown queues a teardown
 * that resets VncCore.running, viewers and bound before the service stops.
 */
package org.zalvotix.vnc

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.WindowManager
import kotlin.math.roundToInt

class VncService : Service() {
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * The network the server is listening on now, or null when it is not listening; ShareOn.decide
     * compares it with the current choice.
     */
    private var bound: ShareNet? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * True while a debounced applyNetwork is waiting to run; only read and written on the capture
     * thread.
     */
    private var netPosted = false

    // Keeps the idle viewer fed. The heartbeat and the retry live in FrameKeeper; what is left
    // here is the Android part: which buffer the screen last handed over.
    private val keeper = FrameKeeper<Image>(
        idleMs = IDLE_FRAME_MS,
        now = SystemClock::uptimeMillis,
        copy = { img ->
            val p = img.planes[0]
            VncNative.frame(p.buffer, img.width, img.height, p.rowStride)
        },
        close = { img -> runCatching { img.close() } },
    )

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("lvnc-capture").apply { start() }
        // Every callback and post in this service goes through this handler, so the fields below
        // are only touched on the capture thread.
        handler = Handler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RELOAD -> handler.post { applyNetwork(force = true) }
            ACTION_STOP -> {
                VncCore.wanted = false
                shutdown()
            }
            ACTION_START -> {
                // Started in the foreground with the media projection type before the projection
                // is requested on the handler. If the data Intent is missing, shutdown below takes
                // the notification down again.
                startForeground(NOTE, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
                val code = intent.getIntExtra(EXTRA_CODE, Activity.RESULT_CANCELED)
                val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)
                if (data == null) { shutdown(); return START_NOT_STICKY }
                handler.post { begin(code, data) }
            }
            else -> if (projection == null) stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun begin(code: Int, data: Intent) {
        // Clears any earlier capture, so a second START replaces the first instead of running
        // beside it.
        teardown()
        val mp = runCatching {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(code, data)
        }.getOrNull()
        if (mp == null) return fail("Android didn't hand over the screen. Switch sharing on again.")
        projection = mp
        mp.registerCallback(projectionStopped, handler)

        // Must come before applyNetwork, which reads VncCore.captureW and captureH when it starts
        // the server.
        val (w, h, dpi) = captureSize()
        VncNative.cursor(VncCore.viewerCursor)
        watchNetworks()
        // false means fail has already queued a teardown, so nothing more is built.
        if (!applyNetwork(force = true)) return

        // Posted so the keeper is only used on the capture thread.
        VncCore.onViewerConnected = { handler.post(keeper::onViewerConnected) }

        // The reader comes first because the virtual display draws into its surface.
        val r = newReader(w, h)
        display = mp.createVirtualDisplay(
            "LibreVNC", w, h, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            r.surface, null, handler
        )
        getSystemService(DisplayManager::class.java).registerDisplayListener(displayListener, handler)

        // Keep Wi-Fi at full power while sharing; sharing goes on without the lock if it can't be had.
        wifiLock = runCatching {
            getSystemService(WifiManager::class.java)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LibreVNC")
                .apply { acquire() }
        }.getOrNull()

        VncCore.running = true
        VncCore.error = null
    }

    // Hand the server the network the user chose. The decision is made by ShareOn;
    // this applies it: nothing chosen or the chosen one gone stops listening.
    private fun applyNetwork(force: Boolean = false): Boolean {
        // Before a capture exists there is nothing to bind, so a reload is a no-op and counts as
        // success.
        if (projection == null) return true
        // Forcing drops the current binding, so decide is called with nothing bound.
        if (force) {
            VncNative.stop()
            VncCore.viewers = 0
            bound = null
            VncCore.bound = null
        }
        when (val d = ShareOn.decide(bound, ShareOn.options(VncCore.shareNets(this)), VncCore.shareOn)) {
            ShareChoice.Keep -> {}
            ShareChoice.Stop -> {
                VncNative.stop()
                VncCore.viewers = 0
                bound = null
                VncCore.bound = null
                Log.i(TAG, "the chosen network is gone: not listening")
            }
            is ShareChoice.Bind -> {
                // Any earlier listener is stopped first so the server is started on a single
                // address; the cursor is set again before start.
                VncNative.stop()
                VncCore.viewers = 0
                bound = null
                VncCore.bound = null
                VncNative.cursor(VncCore.viewerCursor)
                if (!VncNative.start(VncCore.port, VncCore.password, VncCore.captureW, VncCore.captureH, d.net.address)) {
                    // bound stays null here, and fail shuts the capture down.
                    fail("Port ${VncCore.port} is in use by another app. Pick another port in Settings.")
                    return false
                }
                bound = d.net
                VncCore.bound = d.net
                Log.i(TAG, "sharing ${VncCore.captureW}x${VncCore.captureH} on ${d.net.address}:${VncCore.port}")
            }
        }
        return true
    }

    // Watch networks so picking another can take effect, and coming back (different address) rebinds.
    private fun watchNetworks() {
        // Registered at most once; teardown sets netCallback back to null, so the next begin
        // registers again.
        if (netCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            private fun changed() = handler.post {
                // these come in bursts: apply once, after a short quiet moment
                if (!netPosted) {
                    netPosted = true
                    handler.postDelayed({ netPosted = false; applyNetwork() }, 500)
                }
            }
            override fun onAvailable(n: Network) { changed() }
            override fun onLost(n: Network) { changed() }
            override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) { changed() }
        }
        // also match VPNs, which a default request leaves out
        val req = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // If registration throws, sharing goes on without following network changes.
        if (runCatching { cm.registerNetworkCallback(req, cb) }.isSuccess) netCallback = cb
    }

    // Full screen size, scaled down to MAX_SIDE longest side and rounded to even numbers.
    private fun captureSize(): Triple<Int, Int, Int> {
        val wm = getSystemService(WindowManager::class.java)
        val (fw, fh) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.maximumWindowMetrics.bounds
            b.width() to b.height()
        } else {
            @Suppress("DEPRECATION")
            Point().also { wm.defaultDisplay.getRealSize(it) }.let { it.x to it.y }
        }
        // A scale so the long side fits the cap, then each side rounded down to an even number.
        val s = (MAX_SIDE.toFloat() / maxOf(fw, fh)).coerceAtMost(1f)
        val w = ((fw * s).roundToInt() / 2) * 2
        val h = ((fh * s).roundToInt() / 2) * 2
        VncCore.screenW = fw; VncCore.screenH = fh
        VncCore.captureW = w; VncCore.captureH = h
        // The dpi scales by the same factor, so 420 becomes 280, and it is never below 120.
        return Triple(w, h, (resources.displayMetrics.densityDpi * s).roundToInt().coerceAtLeast(120))
    }

    private val retry = object : Runnable {
        // ask the keeper again; it gives the next delay, or null once there is nothing to retry
        override fun run() {
            // Cleared first so onRetry can post the next retry.
            retryPosted = false
            keeper.onRetry(VncCore.viewers)?.let(::postRetry)
        }
    }
    private var retryPosted = false
    /**
     * While one retry is pending, further requests are ignored, even if they ask for a shorter
     * delay.
     */
    private fun postRetry(delay: Long) {
        if (!retryPosted) { retryPosted = true; handler.postDelayed(retry, delay) }
    }

    private fun newReader(w: Int, h: Int): ImageReader {
        // Up to three buffers can be out at once.
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3)
        r.setOnImageAvailableListener({ ir ->
            val out = runCatching { ir.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            // The keeper takes the image and closes it through drop; a returned delay schedules a
            // retry.
            keeper.onFrame(out, VncCore.viewers)?.let(::postRetry)
        }, handler)
        // the image the old surface handed in is still ours; close it before the reader goes away
        keeper.drop()
        reader?.close()
        reader = r
        return r
    }

    // Only a stop that Android makes reaches lost: teardown unregisters this before its own stop.
    private val projectionStopped = object : MediaProjection.Callback() {
        override fun onStop() {
            // Posted, so lost runs in order with other work on the capture thread.
            handler.post { lost() }
        }
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(id: Int) {
            // Only the built-in screen matters; changes to other displays, including this
            // service's virtual one, are ignored.
            if (id == Display.DEFAULT_DISPLAY) handler.post { fitSize() }
        }
        override fun onDisplayAdded(id: Int) {}
        override fun onDisplayRemoved(id: Int) {}
    }

    // Fold, unfold or rotate: the panel changes shape, and the capture follows it.
    private fun fitSize() {
        val vd = display ?: return
        val (w, h, dpi) = captureSize()
        // captureSize has already updated VncCore here; the reader is only replaced when the even,
        // capped size really differs.
        if (w == reader?.width && h == reader?.height) return
        val r = newReader(w, h)
        vd.resize(w, h, dpi)
        vd.surface = r.surface
        Log.i(TAG, "resized to ${w}x$h")
    }

    // Android stopped the capture on its own: clean up, and ask for it again if the user
    // wants sharing on and auto-start is set.
    private fun lost() {
        Log.i(TAG, "capture ended")
        // Read before shutdown, which clears the capture state.
        val wasOpen = VncCore.wanted && VncCore.autoStart
        shutdown()
        if (wasOpen) VncCore.resume(applicationContext)
    }

    private fun fail(why: String) {
        // Set before shutdown so it stays visible after the service ends; begin clears it when a
        // later start succeeds.
        VncCore.error = why
        shutdown()
    }

    /**
     * Can run more than once: every step checks for null or ignores errors, so one failing release
     * does not skip the rest.
     */
    private fun teardown() {
        // The listener goes first so no fitSize is queued against a display that is being
        // released.
        runCatching { getSystemService(DisplayManager::class.java).unregisterDisplayListener(displayListener) }
        // The display is released before the reader whose surface it draws into is closed.
        runCatching { display?.release() }; display = null
        netCallback?.let { runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
        netCallback = null; bound = null; VncCore.bound = null
        handler.removeCallbacks(retry); retryPosted = false
        // Held images belong to the reader, so they are closed before it is.
        keeper.drop()
        VncCore.onViewerConnected = null
        runCatching { reader?.close() }; reader = null
        runCatching { projection?.unregisterCallback(projectionStopped) }
        runCatching { projection?.stop() }; projection = null
        runCatching { wifiLock?.release() }; wifiLock = null
        VncNative.stop()
        VncCore.running = false
        VncCore.viewers = 0
    }

    private fun shutdown() {
        // Queued behind work already on the capture thread; the notification and the service are
        // stopped at once.
        handler.post { teardown() }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        handler.post { teardown() }
        // quitSafely still runs messages already due, including this teardown, before the thread
        // ends.
        thread.quitSafely()
        super.onDestroy()
    }

    private fun note(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists changes nothing, so this is repeated for each
        // notification.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while LibreVNC shares the screen"
                setShowBadge(false)
            }
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Request codes 0 and 1 keep the two PendingIntents apart; the Stop button sends
        // ACTION_STOP back to onStartCommand.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, VncService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_note)
            .setContentTitle("Sharing the screen")
            .setContentText("Your computers can see and control this phone")
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .setOngoing(true)
            .build()
    }

    /**
     * Started only; no client can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "org.zalvotix.vnc.START"
        const val ACTION_STOP = "org.zalvotix.vnc.STOP"
        const val ACTION_RELOAD = "org.zalvotix.vnc.RELOAD"
        /**
         * Extras for ACTION_START that carry the result code and data Intent which
         * getMediaProjection needs.
         */
        const val EXTRA_CODE = "code"
        const val EXTRA_DATA = "data"

        // Longest side of the capture, in pixels.
        private const val MAX_SIDE = 1600

        // How often the idle viewer hears from the phone, in ms. An unchanged screen produces
        // no frames.
        private const val IDLE_FRAME_MS = 1000L

        private const val CHANNEL = "sharing"
        private const val NOTE = 1
        private const val TAG = "LibreVNC"
    }
}
