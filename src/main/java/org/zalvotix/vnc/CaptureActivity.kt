/*
 * Asks the platform for screen-capture consent and passes a granted result to VncService as a
 * foreground-service start. onCreate launches the system prompt and records the launch time in
 * VncCore.askingSince while it is open. onActivityResult clears that stamp. It then either starts
 * the service with the result code and data, or stores a message in VncCore.error, and finishes
 * without an exit animation.
 */
package org.zalvotix.vnc

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle

/**
 * Asks Android's screen-sharing question and, when it is allowed, hands the
 * grant to [VncService].
 */
class CaptureActivity : Activity() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A non-null state means the activity was recreated after the prompt was launched, so the
        // earlier request's result is still due.
        if (state != null) return
        val manager = getSystemService(MediaProjectionManager::class.java)
        val intent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                manager.createScreenCaptureIntent(
                    MediaProjectionConfig.createConfigForDefaultDisplay()
                )
            else manager.createScreenCaptureIntent()
        VncCore.askingSince = System.currentTimeMillis()
        runCatching { @Suppress("DEPRECATION") startActivityForResult(intent, ASK) }
            .onFailure {
                // The stamp is reset on launch failure so no prompt is seen as pending.
                VncCore.askingSince = 0L
                VncCore.error = "Android didn't show its screen-sharing question."
                finish()
            }
    }

    @Deprecated("Activity result for the platform's own question")
    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, code: Int, data: Intent?) {
        super.onActivityResult(request, code, data)
        // Cleared before the request code is checked, so any result ends the pending state.
        VncCore.askingSince = 0L
        if (request == ASK) {
            // Both RESULT_OK and non-null data are needed; the service receives them under the
            // EXTRA_CODE and EXTRA_DATA extras.
            if (code == Activity.RESULT_OK && data != null) startForegroundService(
                Intent(this, VncService::class.java)
                    .setAction(VncService.ACTION_START)
                    .putExtra(VncService.EXTRA_CODE, code)
                    .putExtra(VncService.EXTRA_DATA, data)
            ) else VncCore.error = "Sharing wasn't allowed. Switch it on again and tap Start now."
        }
        finish()
        // No exit animation.
        @Suppress("DEPRECATION") overridePendingTransition(0, 0)
    }

    private companion object {
        const val ASK = 1
    }
}
