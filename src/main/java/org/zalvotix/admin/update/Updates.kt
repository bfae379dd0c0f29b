/*
 * Self-update for the maker's apps: a watcher that asks the update feed whether a newer release of
 * this app is out, the Android side that fetches, notifies and opens links, and a WorkManager
 * worker that checks in the background.
 */
package org.zalvotix.admin.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Which app to look for: its id on the feed, the name users see, and the version installed. */
data class UpdateSpec(val id: String, val label: String, val version: String) {
    companion object {
        fun phone(id: String, label: String, version: String) = UpdateSpec(id, label, version)
    }
}

/** What the feed says about an app's latest release. */
@Serializable
data class Release(val version: String, val link: String)

/** The phone's side: the feed's address (the app's `update_feed` string), HTTP, notifications, links. */
class AndroidUpdateHost(private val ctx: Context, private val icon: Int) {
    val feed: String
        get() = ctx.getString(ctx.resources.getIdentifier("update_feed", "string", ctx.packageName)).trimEnd('/')

    fun fetch(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 5000
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }

    fun notify(title: String, text: String, link: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 0, view(link), PendingIntent.FLAG_IMMUTABLE)
        nm.notify(
            NOTE,
            Notification.Builder(ctx, CHANNEL).setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(open).setAutoCancel(true).build(),
        )
    }

    fun open(link: String) = ctx.startActivity(view(link))

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private companion object {
        const val CHANNEL = "updates"
        const val NOTE = 7001
    }
}

/** Asks the feed for [spec]'s latest release on [dispatcher]; [newer] holds it when it beats the installed one. */
class UpdateWatcher(val spec: UpdateSpec, val host: AndroidUpdateHost, private val dispatcher: CoroutineDispatcher) {
    var newer by mutableStateOf<Release?>(null)
        private set
    /** Why the last check failed, or null when it worked. */
    var failure by mutableStateOf<String?>(null)
        private set

    suspend fun check(): Release? = withContext(dispatcher) {
        runCatching { json.decodeFromString<Release>(host.fetch("${host.feed}/${spec.id}/latest")) }
            .onSuccess { r -> failure = null; newer = r.takeIf { compareVersions(it.version, spec.version) > 0 } }
            .onFailure { failure = it.message ?: it::class.java.simpleName }
        newer
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}

/** Checks for a newer release in the background and notifies when one is out. */
class SelfUpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val d = inputData
        val spec = UpdateSpec.phone(d.getString(ID)!!, d.getString(LABEL)!!, d.getString(VERSION)!!)
        val watcher = UpdateWatcher(spec, AndroidUpdateHost(applicationContext, d.getInt(ICON, 0)), Dispatchers.IO)
        val r = watcher.check()
        if (r != null) watcher.host.notify("${spec.label} ${r.version} is out", "Tap to get it", r.link)
        return if (watcher.failure == null) Result.success() else Result.retry()
    }

    companion object {
        private const val ID = "id"
        private const val LABEL = "label"
        private const val VERSION = "version"
        private const val ICON = "icon"

        /** Enqueues a daily check for the app, once per app id. */
        fun schedule(ctx: Context, id: String, label: String, version: String, icon: Int) {
            val work = PeriodicWorkRequestBuilder<SelfUpdateWorker>(1, TimeUnit.DAYS)
                .setInputData(workDataOf(ID to id, LABEL to label, VERSION to version, ICON to icon))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("self-update-$id", ExistingPeriodicWorkPolicy.UPDATE, work)
        }
    }
}
