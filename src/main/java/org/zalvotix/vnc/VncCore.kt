/*
 * The app's shared state and the way into sharing. Settings live in prefs "lc" and survive a
 * restart; what the screens show (running, wanted, error, viewers, bound, access) is Compose state,
 * so Home follows the service without a tap. Sharing itself runs in VncService: this asks for the
 * capture through CaptureActivity and sends the service its STOP and RELOAD.
 */
package org.zalvotix.vnc

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.Inet4Address
import java.security.SecureRandom
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.zalvotix.admin.ui.VIEWER_CURSOR

@SuppressLint("StaticFieldLeak") // the application context only
object VncCore {
    private lateinit var app: Context
    private val prefs get() = app.getSharedPreferences("lc", Context.MODE_PRIVATE)

    /** A setting kept in prefs "lc" under [key], observable like any Compose state. */
    private class Stored<T>(private val key: String, private val default: T) : ReadWriteProperty<Any, T> {
        private val state = mutableStateOf(default)
        /** The context the value was read for; a new one (a new process's) reads it again. */
        private var readFor: Context? = null
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            if (readFor !== app) { state.value = prefs.all[key] as T? ?: default; readFor = app }
            return state.value
        }
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            readFor = app
            state.value = value
            prefs.edit().apply {
                when (value) {
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    else -> putString(key, value as String)
                }
            }.apply()
        }
    }

    var port by Stored("port", 5900)
    var password by Stored("password", "")
    /** The NetKind key sharing is offered on; empty lets ShareOn pick. */
    var shareOn by Stored("shareOn", "")
    /** "Only my home network": VPNs are left out of the networks offered. */
    var localOnly by Stored("localOnly", false)
    /** Whether the user wants sharing on. */
    var wanted by Stored("wanted", false)
    /** Whether a capture that Android ended is asked for again. */
    var autoStart by Stored("autoStart", true)
    val viewerCursor get() = prefs.getBoolean(VIEWER_CURSOR, false)

    var running by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var viewers by mutableIntStateOf(0)
    var bound by mutableStateOf<ShareNet?>(null)
    var access by mutableStateOf(false)
        private set
    /** When the screen-capture question was put, or 0 when none is open. */
    @Volatile var askingSince = 0L
    @Volatile var onViewerConnected: (() -> Unit)? = null
    @Volatile var screenW = 0
    @Volatile var screenH = 0
    @Volatile var captureW = 0
    @Volatile var captureH = 0

    fun init(ctx: Context) {
        app = ctx.applicationContext
        running = false; error = null; viewers = 0; bound = null; askingSince = 0L
        if (password.isEmpty()) password = newPassword()
        refresh()
    }

    /** Eight random letters and digits. */
    fun newPassword(): String {
        val chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        return String(CharArray(8) { chars[random.nextInt(chars.length)] })
    }

    /** Re-reads what can change outside the app. */
    fun refresh() {
        val me = ComponentName(app, VncAccessService::class.java)
        access = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        wanted = on
        if (!on) return service(ctx, VncService.ACTION_STOP)
        val pending = askingSince != 0L && System.currentTimeMillis() - askingSince < ASK_WAIT_MS
        if (!running && !pending) resume(ctx)
    }

    /** Puts the screen-capture question again. */
    fun resume(ctx: Context) {
        error = null
        ctx.startActivity(Intent(ctx, CaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Makes a running server take up the settings again. */
    fun reload(ctx: Context) {
        if (running) service(ctx, VncService.ACTION_RELOAD)
    }

    private fun service(ctx: Context, action: String) {
        ctx.startService(Intent(ctx, VncService::class.java).setAction(action))
    }

    /** Where a viewer connects: the address listened on, or the one ShareOn would pick. */
    fun connectAddress(ctx: Context): String? =
        bound?.address ?: ShareOn.pick(ShareOn.options(shareNets(ctx)), shareOn)?.address

    fun batteryFree(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)

    /** The phone's networks with their IPv4 addresses. */
    fun shareNets(ctx: Context): List<ShareNet> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        return cm.allNetworks.flatMap { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@flatMap emptyList()
            val kind = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetKind.Vpn
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetKind.Wifi
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetKind.Ethernet
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetKind.Mobile
                else -> NetKind.Other
            }
            if (kind == NetKind.Vpn && localOnly) return@flatMap emptyList()
            cm.getLinkProperties(n)?.linkAddresses.orEmpty().map { it.address }
                .filterIsInstance<Inet4Address>().map { ShareNet(kind, it.hostAddress!!) }
        }
    }

    /** A capture question unanswered for this long no longer holds back a new one. */
    private const val ASK_WAIT_MS = 60_000L
}
