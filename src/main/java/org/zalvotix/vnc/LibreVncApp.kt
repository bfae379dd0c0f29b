/*
 * Initialises VncCore with the application before anything else. Then it stores an UpdateWatcher
 * for this app's name, label and version, running on the IO dispatcher, in VncUpdates.watcher.
 * Finally it schedules the self-update worker with the same identity.
 */
package org.zalvotix.vnc

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.Dispatchers
import org.zalvotix.admin.update.AndroidUpdateHost
import org.zalvotix.admin.update.SelfUpdateWorker
import org.zalvotix.admin.update.UpdateSpec
import org.zalvotix.admin.update.UpdateWatcher

/** Sets up [VncCore], the update watcher and the self-update worker. */
class LibreVncApp : Application(), Configuration.Provider {
    // WorkManager starts on first use too, where no start-up provider ran before onCreate (Robolectric).
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        VncCore.init(this)
        VncUpdates.watcher = UpdateWatcher(
            UpdateSpec.phone("librevnc", "LibreVNC", "0.1.7"),
            AndroidUpdateHost(this, R.drawable.ic_stat_update),
            Dispatchers.IO,
        )
        // Scheduling failures are ignored.
        runCatching {
            // The name, label and version here repeat the literals given to UpdateSpec.phone
            // above.
            SelfUpdateWorker.schedule(
                this,
                "librevnc",
                "LibreVNC",
                "0.1.7",
                R.drawable.ic_stat_update,
            )
        }
    }
}
