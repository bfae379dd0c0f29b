/*
 * Robolectric tests of the update path: the watcher's version check, the work enqueued at app
 * start with its notification, and the Home strip. A loopback HTTP server started once for the
 * class answers the feed path from latest, so each test sets latest and then drives a check.
 */
package org.zalvotix.admin.update

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zalvotix.vnc.MainActivity
import org.zalvotix.vnc.R
import org.zalvotix.vnc.VncUpdates

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun check() = runBlocking { VncUpdates.watcher.check() }

    @Test fun watcherComparesVersionsPartByPartAndRemembersAFeedThatIsDown() {
        // Parts compare as numbers: 0.1.10 is newer while 0.1.7, 0.1.6 and 0.0.9 are not, which a
        // text comparison would get wrong for 10 against 7.
        latest = "0.1.10"
        assertEquals("0.1.10", check()?.version)
        assertEquals("http://127.0.0.1:8470/librevnc/0.1.10.apk", VncUpdates.watcher.newer?.link)
        for (v in listOf("0.1.7", "0.1.6", "0.0.9")) { latest = v; assertNull(v, check()) }
        // Not finding a newer version is no failure; the 404 for null is, and check then returns
        // null.
        assertNull(VncUpdates.watcher.failure)
        latest = null
        assertNull(check())
        assertNotNull(VncUpdates.watcher.failure)
    }

    @Test fun appStartEnqueuesTheCheckAndTheWorkerNotifiesWithTheUpdateIcon() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The stored input of the enqueued work is reused so the worker runs with what app start
        // gave it.
        val infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("self-update-librevnc").get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)
        val dao = WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao()
        val input = runBlocking(Dispatchers.IO) { dao.getWorkSpec(infos.single().id.toString())!!.input }
        latest = "0.2.0"
        // Run directly rather than scheduled; with 0.2.0 on the feed it succeeds and posts a
        // single notification.
        val result = runBlocking { TestListenableWorkerBuilder<SelfUpdateWorker>(ctx, input).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val note = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.drawable.ic_stat_update, note.smallIcon.resId)
    }

    @Test fun homeShowsTheStripWhenTheWatcherHasANewerVersion() {
        rule.mainClock.autoAdvance = false
        // Home starts without the strip; after check stores 0.2.0, 100 ms of frames show its title
        // and button.
        rule.onNodeWithText("Get it").assertDoesNotExist()
        latest = "0.2.0"
        check()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("LibreVNC 0.2.0 is out").assertExists()
        rule.onNodeWithText("Get it").assertExists()
    }

    companion object {
        /** The version the feed served on the app's feed address gives, or null for none published. */
        @Volatile var latest: String? = null
        private lateinit var feed: HttpServer

        @BeforeClass @JvmStatic fun serve() {
            feed = HttpServer.create(InetSocketAddress("127.0.0.1", 8470), 0)
            feed.createContext("/librevnc/latest") { x ->
                val v = latest
                val body = """{"version":"$v","link":"http://127.0.0.1:8470/librevnc/$v.apk"}""".toByteArray()
                // Length -1 sends the 404 with no body; the 200 declares the exact byte count
                // before writing.
                if (v == null) x.sendResponseHeaders(404, -1) else { x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.write(body) }
                x.close()
            }
            feed.start()
        }

        @AfterClass @JvmStatic fun stop() = feed.stop(0)
    }
}
