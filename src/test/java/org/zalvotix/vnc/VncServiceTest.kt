package org.zalvotix.vnc

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Sharing as the app starts it: switched on, the capture question allowed in CaptureActivity, and
 * VncService started with the grant. The JVM runs in a network namespace of its own
 * (build/netns/bin/java) where [ADDRESS] is on loopback and is reported here as the phone's Wi-Fi.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VncServiceTest.Granting::class, VncServiceTest.NoScreen::class])
class VncServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val wifi = ShadowNetwork.newInstance(100)
    private var service: ServiceController<VncService>? = null

    @Before fun onWifi() {
        cm.clearAllNetworks()
        cm.addNetwork(wifi, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        cm.setLinkProperties(wifi, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName(ADDRESS), 24))
        })
        VncCore.port = PORT
        VncCore.password = "secret12"
    }

    @After fun end() {
        service?.destroy()
        waitFor { portFree() }
    }

    @Test fun sharingListensOnTheWifiAddressAsksThePasswordAndStopFreesThePort() {
        share()
        waitFor { VncCore.running }
        assertEquals(ADDRESS, VncCore.bound?.address)
        assertFalse(login("wrong123"))
        assertTrue(login("secret12"))

        VncCore.setEnabled(app, false)
        deliver()
        waitFor { !VncCore.running && portFree() }
        assertFalse(VncCore.wanted)
    }

    @Test fun aRefusedQuestionOrABusyPortEndsWithItsMessage() {
        share(Activity.RESULT_CANCELED)
        assertEquals("Sharing wasn't allowed. Switch it on again and tap Start now.", VncCore.error)
        assertNull(shadowOf(app).nextStartedService)

        ServerSocket(PORT, 1, InetAddress.getByName(ADDRESS)).use {
            share()
            waitFor { VncCore.error != null }
            // Runs the capture thread dry: the service's own stop must not come back as a lost capture.
            shadowOf(NoScreen.capture!!.looper).idle()
        }
        assertEquals("Port $PORT is in use by another app. Pick another port in Settings.", VncCore.error)
        assertFalse(VncCore.running)
    }

    @Test fun reloadRestartsTheServerWithTheNewPassword() {
        share()
        waitFor { VncCore.running }
        VncCore.password = "other345"
        VncCore.reload(app)
        deliver()
        waitFor { runCatching { login("other345") }.getOrDefault(false) }
        assertFalse(login("secret12"))
    }

    @Test fun losingTheWifiStopsListeningButKeepsTheCapture() {
        share()
        waitFor { VncCore.running }
        cm.removeNetwork(wifi)
        cm.networkCallbacks.forEach { it.onLost(wifi) }
        // The service waits half a second for the burst of network changes to settle.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); VncCore.bound == null && portFree() }
        assertTrue(VncCore.running)
    }

    /** Switches sharing on and answers Android's question with [code]. */
    private fun share(code: Int = Activity.RESULT_OK) {
        VncCore.setEnabled(app, true)
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(capture).receiveResult(shadowOf(capture).nextStartedActivityForResult.intent, code, Intent())
        shadowOf(app).nextStartedService?.let { service = Robolectric.buildService(VncService::class.java, it).create().startCommand(0, 1) }
    }

    /** Hands the service the next intent the app sent it, as Android would. */
    private fun deliver() { service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2) }

    private fun portFree() = runCatching { ServerSocket(PORT, 1, InetAddress.getByName(ADDRESS)).close() }.isSuccess

    /** The service works on its own thread: wait up to ten seconds for [done]. */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A plain RFB 3.8 client with VNC authentication: true when the server accepts [password]. */
    private fun login(password: String): Boolean = Socket(ADDRESS, PORT).use { s ->
        s.soTimeout = 5000
        val input = DataInputStream(s.getInputStream())
        val banner = ByteArray(12).also(input::readFully)
        assertEquals("RFB 003.008\n", String(banner))
        s.getOutputStream().write(banner)
        assertTrue(ByteArray(input.readUnsignedByte()).also(input::readFully).contains(2))
        s.getOutputStream().write(2)
        val challenge = ByteArray(16).also(input::readFully)
        // VNC's DES key is the password with each byte's bits reversed.
        val key = ByteArray(8) { i -> password.getOrNull(i)?.let { (Integer.reverse(it.code) ushr 24).toByte() } ?: 0 }
        val des = Cipher.getInstance("DES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES")) }
        s.getOutputStream().write(des.doFinal(challenge))
        input.readInt() == 0
    }

    /** Android's side of the question: an allowed capture gives a projection. */
    @Implements(MediaProjectionManager::class)
    class Granting {
        @Implementation fun getMediaProjection(code: Int, data: Intent): MediaProjection? =
            if (code == Activity.RESULT_OK) Shadow.newInstanceOf(MediaProjection::class.java) else null
    }

    /** A projection with no screen to draw: the virtual display is never made. */
    @Implements(MediaProjection::class)
    class NoScreen {
        private var stopped: MediaProjection.Callback? = null
        @Implementation fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) { stopped = callback; capture = handler }
        @Implementation fun unregisterCallback(callback: MediaProjection.Callback) { stopped = null }
        @Implementation fun createVirtualDisplay(
            name: String, w: Int, h: Int, dpi: Int, flags: Int, surface: Surface?,
            callback: VirtualDisplay.Callback?, handler: Handler?,
        ): VirtualDisplay? = null
        /** As on Android, stopping tells the callback that is still registered. */
        @Implementation fun stop() { stopped?.let { cb -> capture!!.post { cb.onStop() } } }

        companion object { @Volatile var capture: Handler? = null }
    }

    private companion object {
        const val ADDRESS = "192.0.2.10"
        const val PORT = 5931
    }
}
