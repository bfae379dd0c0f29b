/*
 * Hosts the Compose UI and keeps shared UI state in step with the activity lifecycle. onCreate
 * applies the saved theme and backdrop from the "lc" preferences, asks once for notification
 * permission on API 33 and up, and sets the content. onStart and onStop toggle
 * AppVisibility.visible, and onStart reapplies the system animation scale and reduced-motion
 * setting. onResume and the permission result both call VncCore.refresh.
 */
package org.zalvotix.vnc

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import org.zalvotix.admin.ui.AppVisibility
import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.RingKind
import org.zalvotix.admin.ui.setAndroidAnimatorScale
import org.zalvotix.admin.ui.setReducedMotion
import org.zalvotix.admin.ui.systemReducedMotion

/** The app's only screen. */
class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initialiser, so it exists before the activity is started, as
     * registerForActivityResult requires.
     */
    private val askNotes = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { VncCore.refresh() }

    override fun onStart() {
        super.onStart()
        AppVisibility.visible = true
        // A missing or unreadable setting falls back to a scale of 1.
        val scale = runCatching {
            Settings.Global.getFloat(
                contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)
        setAndroidAnimatorScale(scale)
        setReducedMotion(systemReducedMotion())
    }
    override fun onStop() { AppVisibility.visible = false; super.onStop() }

    override fun onResume() {
        super.onResume()
        VncCore.refresh()
    }

    override fun onCreate(state: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(state)
        val prefs = getSharedPreferences("lc", MODE_PRIVATE)
        // Only runs when a theme was saved; otherwise the current look stays.
        prefs.getString("theme", null)?.let { Look.apply(it, null, false) }
        Backdrop.kind = RingKind.PORTAL
        Backdrop.mode = prefs.getString("background", "none") ?: "none"
        // Asks for notifications once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.getBoolean("askedNotes", false)) {
            // The flag is written before launching, so the prompt is never repeated even if the
            // user dismisses it.
            prefs.edit().putBoolean("askedNotes", true).apply()
            askNotes.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { LibreUi { Doorstep() } }
    }
}
