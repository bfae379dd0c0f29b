/*
 * Stand-in for the phone (stubs/device): runs LibreVncApp and MainActivity under Robolectric (SDK 35)
 * and plays Android's part. It reads commands on standard input and answers on standard output; type
 * "help" for them. What the app starts (CaptureActivity, VncService) is started as Android would,
 * the capture's virtual display is fed with the screen as drawn, the networks are the ones the
 * commands give, and the update feed stand-in runs beside it. Start it with stubs/device/phone.
 */
package org.zalvotix.vnc

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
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
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.Surface
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** JUnit is only the way into Robolectric's Android: the one "test" is the phone's whole run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = [Phone.Consent::class, Phone.Capture::class, PhoneReader::class])
class Phone {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val lines = LinkedBlockingQueue<String>()
    private var question: ActivityController<CaptureActivity>? = null
    private var service: ServiceController<VncService>? = null
    private var access: ServiceController<VncAccessService>? = null
    private var gestures = 0
    private var shots = 0
    private val nets = mutableMapOf<String, android.net.Network>()

    @Test fun run() {
        // Home polls in an endless delay loop: the phone moves the clock itself, in real time.
        rule.mainClock.autoAdvance = false
        net("add", "wifi", "192.0.2.10")
        Thread { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }.apply { isDaemon = true }.start()
        say("The phone is on; Wi-Fi has 192.0.2.10. Type help for the commands.")
        while (true) {
            val line = lines.poll(TICK, TimeUnit.MILLISECONDS)?.trim() ?: run { tick(TICK); null } ?: continue
            val (word, rest) = line.substringBefore(' ') to line.substringAfter(' ', "").trim()
            if (word == "quit") break
            runCatching { command(word, rest) }.onFailure { say("error: ${it.message?.lineSequence()?.first()}") }
            tick(TICK)
        }
        service?.destroy()
        tick(TICK)
    }

    private fun command(word: String, rest: String) = when (word) {
        "" -> {}
        "show" -> show()
        "tap" -> node(rest).performSemanticsAction(SemanticsActions.OnClick)
        "type" -> node(rest.substringBefore(' ')).let { n ->
            val value = rest.substringAfter(' ', "")
            if (SemanticsActions.SetProgress in n.fetchSemanticsNode().config)
                n.performSemanticsAction(SemanticsActions.SetProgress) { it(value.toFloat()) }
            else n.performTextReplacement(value)
        }
        "back" -> rule.activity.onBackPressedDispatcher.onBackPressed()
        "allow", "refuse" -> answer(word == "allow")
        "access" -> access(rest == "on")
        "battery" -> shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, rest == "on")
        "net" -> rest.split(' ').let { net(it[0], it.getOrElse(1) { "" }, it.getOrNull(2)) }
        "end" -> Capture.ended?.let { (cb, h) -> h.post { cb.onStop() } } ?: say("nothing is captured")
        "note" -> notes().forEach { n ->
            val x = n.extras
            say("${x.getString(Notification.EXTRA_TITLE)}: ${x.getCharSequence(Notification.EXTRA_TEXT)} " +
                n.actions.orEmpty().joinToString(" ") { "[${it.title}]" })
        }.also { if (notes().isEmpty()) say("no notifications") }
        "stop" -> notes().flatMap { it.actions.orEmpty().toList() }.first { it.title == "Stop" }.actionIntent.send()
        "wait" -> repeat((rest.toDouble() * 1000 / TICK).toInt()) { tick(TICK) }
        else -> say(HELP)
    }

    /** Lets [ms] pass: the app's clock, Android's looper, what it started, and a frame for the capture. */
    private fun tick(ms: Long) {
        rule.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        started()
        taps()
        Capture.surface?.let { (surface, size) ->
            runCatching {
                // Only a hardware canvas reaches the reader's buffers under Robolectric.
                val c = surface.lockHardwareCanvas()
                c.drawBitmap(screen(), null, Rect(0, 0, size.first, size.second), null)
                surface.unlockCanvasAndPost(c)
            }
        }
    }

    /** Starts what the app asked Android to start. */
    private fun started() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            when {
                i.component?.className == CaptureActivity::class.java.name -> {
                    question = Robolectric.buildActivity(CaptureActivity::class.java, i).setup()
                    val ask = shadowOf(question!!.get()).peekNextStartedActivityForResult()
                    if (ask != null) say("Android asks: Start sharing your screen with LibreVNC? (allow or refuse)")
                    else question = null
                }
                question != null && i.filterEquals(shadowOf(question!!.get()).peekNextStartedActivityForResult()?.intent) -> {}
                else -> say("opens ${i.action ?: i.component?.className} ${i.dataString ?: ""}".trim())
            }
        }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className != VncService::class.java.name) continue
            val s = service ?: Robolectric.buildService(VncService::class.java, i).create().also { service = it }
            // Every start gets flags 0 and start id 1, while Android gives each start of a running
            // service a new, rising id.
            s.withIntent(i).startCommand(0, 1)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    private fun answer(allow: Boolean) {
        val q = question ?: return say("nothing is asked")
        val ask = shadowOf(q.get()).nextStartedActivityForResult
        question = null
        shadowOf(q.get()).receiveResult(ask.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        q.pause().stop().destroy()
    }

    private fun access(on: Boolean) {
        val me = ComponentName(app, VncAccessService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, if (on) me else "")
        access?.destroy()
        access = if (!on) null else Robolectric.buildService(VncAccessService::class.java).create().also {
            // Android binds an enabled accessibility service and calls onServiceConnected itself;
            // here writing the setting starts nothing, so the phone builds the service and calls
            // the protected method by reflection.
            android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(it.get())
        }
        gestures = 0
    }

    /** The viewer's gestures, as the accessibility service hands them to Android: touches on the screen. */
    private fun taps() {
        val done = access?.let { shadowOf(it.get()).gesturesDispatched } ?: return
        // Only the first stroke of each gesture is replayed, all its touches carry one time, and
        // they go to the app's own window; Android injects every stroke over the whole screen with
        // the stroke's own timing.
        done.drop(gestures).forEach { g ->
            val p = g.description().getStroke(0).path.approximate(1f)
            val t = SystemClock.uptimeMillis()
            val view = rule.activity.window.decorView
            fun touch(action: Int, i: Int) =
                MotionEvent.obtain(t, t, action, p[i + 1], p[i + 2], 0).also { view.dispatchTouchEvent(it); it.recycle() }
            touch(MotionEvent.ACTION_DOWN, 0)
            for (i in 3 until p.size step 3) touch(MotionEvent.ACTION_MOVE, i)
            touch(MotionEvent.ACTION_UP, p.size - 3)
        }
        gestures = done.size
    }

    private fun net(what: String, kind: String, address: String?) {
        val (transport, type) = KINDS[kind] ?: return say("kinds: ${KINDS.keys.joinToString()}")
        if (nets.isEmpty() && what == "add") cm.clearAllNetworks()
        nets.remove(kind)?.let { n -> cm.removeNetwork(n); cm.networkCallbacks.forEach { it.onLost(n) } }
        if (what == "add") {
            val n = ShadowNetwork.newInstance(100 + transport).also { nets[kind] = it }
            cm.addNetwork(n, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            cm.setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
            val lp = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(address), 24)) }
            cm.setLinkProperties(n, lp)
            // Each registered callback hears of every network here, whatever request it was
            // registered with, and gets no onCapabilitiesChanged; Android tells only callbacks
            // whose request the network matches, with onCapabilitiesChanged between onAvailable
            // and onLinkPropertiesChanged.
            cm.networkCallbacks.forEach { it.onAvailable(n); it.onLinkPropertiesChanged(n, lp) }
        }
        say(nets.entries.joinToString { "${it.key} ${app.getSystemService(ConnectivityManager::class.java).getLinkProperties(it.value)?.linkAddresses?.first()?.address?.hostAddress}" }
            .ifEmpty { "no networks" })
    }

    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The screen as drawn. */
    private fun screen(): Bitmap {
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** The texts on the screen, each thing that can be tapped or typed into numbered, and a picture. */
    private fun show() {
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val text = listOfNotNull(
                c.getOrNull(SemanticsProperties.EditableText)?.let { "\"$it\"" },
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
                c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "${it.current} of ${it.range}" },
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { "switch ${it.name.lowercase()}" },
                c.getOrNull(SemanticsProperties.Error)?.let { "error: $it" },
            ).joinToString(" ")
            val kind = when {
                SemanticsActions.SetText in c -> "field "
                SemanticsActions.SetProgress in c -> "slider "
                SemanticsActions.OnClick in c -> "tap "
                else -> null
            }
            val off = if (SemanticsProperties.Disabled in c) " (disabled)" else ""
            if (kind != null) say("${"  ".repeat(depth)}[$kind${node.id}] $text$off")
            else if (text.isNotEmpty()) say("${"  ".repeat(depth)}$text")
            node.children.forEach { walk(it, depth + if (text.isEmpty() && kind == null) 0 else 1) }
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
        val file = File("target/phone/screen-${++shots}.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("picture: $file")
    }

    /** A thing on the screen by the number "show" gave it, or by its text. */
    private fun node(which: String) = rule.onAllNodes(SemanticsMatcher("is $which") {
        which.toIntOrNull()?.let { id -> it.id == id } ?: (
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == which } == true ||
                it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(which) == true)
    }).onFirst()

    private fun say(s: String) = println(s)

    /** Android's screen-capture grant: an allowed question gives a projection. */
    @Implements(MediaProjectionManager::class)
    class Consent {
        // The intent is ignored: any RESULT_OK gives a projection. On Android, the projection
        // comes from the consent result's data, and null data gives null.
        @Implementation fun getMediaProjection(code: Int, data: Intent): MediaProjection? =
            if (code == Activity.RESULT_OK) Shadow.newInstanceOf(MediaProjection::class.java) else null
    }

    /** The capture: the virtual display's surface is what [tick] draws the screen into. */
    @Implements(MediaProjection::class)
    class Capture {
        /**
         * Only the last callback is kept, so a second registration replaces the first; Android
         * keeps every registered callback.
         */
        @Implementation fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
            ended = callback to (handler ?: Handler(Looper.getMainLooper()))
        }
        /**
         * No VirtualDisplay is returned and no check is made that a callback was registered,
         * unlike Android, which gives a display and, for apps targeting Android 14 or later,
         * throws without a registered callback.
         */
        @Implementation fun createVirtualDisplay(
            name: String, w: Int, h: Int, dpi: Int, flags: Int, surface: Surface?,
            callback: VirtualDisplay.Callback?, handler: Handler?,
        ): VirtualDisplay? { Companion.surface = surface?.let { it to (w to h) }; return null }
        /**
         * The kept callback is cleared whichever callback is passed; Android removes only the one
         * given.
         */
        @Implementation fun unregisterCallback(callback: MediaProjection.Callback) { ended = null }
        /** As on Android, stopping tells the callback that is still registered. */
        @Implementation fun stop() { surface = null; ended?.let { (cb, h) -> h.post { cb.onStop() } } }

        companion object {
            @Volatile var surface: Pair<Surface, Pair<Int, Int>>? = null
            @Volatile var ended: Pair<MediaProjection.Callback, Handler>? = null
        }
    }

    companion object {
        private const val TICK = 100L
        private val KINDS = mapOf(
            "wifi" to (NetworkCapabilities.TRANSPORT_WIFI to ConnectivityManager.TYPE_WIFI),
            "ethernet" to (NetworkCapabilities.TRANSPORT_ETHERNET to ConnectivityManager.TYPE_ETHERNET),
            "mobile" to (NetworkCapabilities.TRANSPORT_CELLULAR to ConnectivityManager.TYPE_MOBILE),
            "vpn" to (NetworkCapabilities.TRANSPORT_VPN to ConnectivityManager.TYPE_VPN),
        )
        private val HELP = """
            show                    the texts on the screen and a picture of it
            tap <number|text>       taps what show numbered, or the thing with that text
            type <number> <text>    types into a field, or moves a slider to that value
            back                    the back gesture
            allow | refuse          answers Android's screen-capture question
            access on|off           grants or takes away the accessibility access
            battery on|off          grants or takes away the battery exemption
            net add <kind> <address> | net drop <kind>   kinds: wifi ethernet mobile vpn
            end                     Android ends the capture
            note | stop             shows the notifications | presses the sharing one's Stop
            wait <seconds>          lets time pass
            quit
        """.trimIndent()

        @JvmStatic fun main(args: Array<String>) {
            val feed = ProcessBuilder("python3", "stubs/update-feed/feed.py")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            println("Viewers connect from this phone's network: nsenter -t ${ProcessHandle.current().pid()} -n vncsnapshot 192.0.2.10:0 shot.jpg")
            val result = JUnitCore().run(Phone::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            feed.destroy()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
