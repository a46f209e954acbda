/*
 * Downloads run in the background one at a time, driven by a static in-memory queue. Callers use
 * add, which enqueues jobs and starts the service. onStartCommand goes foreground and starts a
 * single worker thread if none is running. The worker takes jobs in order and runs VideoDownloader
 * for each, updating one progress notification. When the queue is empty it posts a summary and
 * stops the service. The queue's monitor guards both the worker reference and the counter reset,
 * so a batch added while a worker runs joins that batch's counts.
 */
package com.calmelix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

// Foreground service — queue in-memory, ekta worker thread-e ek ek kore download.
class DownloadService : Service() {

    /**
     * id and kind go to VideoDownloader.run; title is only shown in notifications.
     */
    data class Job(val id: String, val title: String, val kind: String)

    companion object {
        /**
         * FG is reused for every progress update so they replace each other. SUMMARY is a separate
         * id so the final result stays after the foreground notification is removed.
         */
        private const val FG = 501
        private const val SUMMARY = 502
        /**
         * Static, so queued jobs outlive any one service instance.
         */
        private val queue = LinkedBlockingQueue<Job>()
        /**
         * Null means no loop is running. It is only changed while holding the queue lock.
         */
        @Volatile private var worker: Thread? = null
        /**
         * Counts jobs added since the worker was last idle and is the denominator in the
         * "(n/total)" prefix.
         */
        @Volatile var total = 0; private set
        @Volatile private var done = 0
        @Volatile private var failed = 0

        fun add(ctx: Context, jobs: List<Job>) {
            if (jobs.isEmpty()) return
            synchronized(queue) {
                // No worker means the previous batch ended, so the counts restart. For example, if
                // a batch of 3 finished and 2 more are added, total becomes 2, not 5.
                if (worker == null) { total = 0; done = 0; failed = 0 }
                total += jobs.size
                queue.addAll(jobs)
            }
            val i = Intent(ctx, DownloadService::class.java)
            // A failed start is ignored. The jobs stay queued until a later add starts the
            // service.
            try { if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i) } catch (_: Exception) {}
        }
    }

    private lateinit var nm: NotificationManager
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        // Prefs must be initialised before the worker reads Prefs.b.
        super.onCreate(); Prefs.init(this); nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(NotificationChannel("dl", "Downloads", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * p is used only when ongoing. A p of 0 or less shows an indeterminate bar.
     */
    private fun build(title: String, text: String, p: Int, ongoing: Boolean): Notification {
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "dl") else @Suppress("DEPRECATION") Notification.Builder(this)
        val open = PendingIntent.getActivity(this, 5,
            Intent(this, LocalActivity::class.java).putExtra("page", "downloads"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        b.setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(title).setContentText(text).setOngoing(ongoing).setOnlyAlertOnce(true)
            .setContentIntent(open).setAutoCancel(!ongoing)
        if (ongoing) b.setProgress(100, p, p <= 0)
        return b.build()
    }

    /**
     * Detaching leaves the current notification visible while the service stops.
     */
    override fun onTimeout(startId: Int) {
        try { stopForeground(STOP_FOREGROUND_DETACH) } catch (_: Exception) {}
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posts a placeholder at once, because a service started with startForegroundService must
        // call startForeground promptly.
        val n = build("Download", "Shuru hocche…", 0, true)
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(FG, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else startForeground(FG, n)
        } catch (e: Exception) { stopSelf(); return START_NOT_STICKY }
        synchronized(queue) {
            // Only the first start creates the thread. Later starts from add leave the running
            // loop to pick up the new jobs.
            if (worker == null) worker = thread(name = "calmelix-dl") { loop() }
        }
        return START_NOT_STICKY
    }

    private fun isMetered(): Boolean = try {
        getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered
    } catch (_: Exception) { false }

    private fun loop() {
        while (true) {
            // An empty poll clears worker under the same lock add uses. So a later add sees null,
            // resets the counts and gets a fresh thread.
            val job = synchronized(queue) { queue.poll().also { if (it == null) worker = null } } ?: break
            // Zero-based position in the batch. For example, with 2 done and 1 failed out of 5,
            // the prefix is "(4/5) ".
            val index = done + failed
            val prefix = if (total > 1) "(${index + 1}/$total) " else ""
            // Suppresses repeated callbacks with the same percentage, so the notification is
            // rebuilt only on change.
            var lastP = -1
            try {
                // WiFi-only setting → metered pele opekkha
                var w = 0
                // The setting and the network are re-checked every 5 s, so turning the setting off
                // or joining an unmetered network ends the wait.
                while (Prefs.b("dl_wifi_only") && isMetered()) {
                    // w counts seconds waited, so the notice is re-posted at w = 0, 30, 60 and so
                    // on.
                    if (w % 30 == 0)
                        nm.notify(FG, build(prefix + job.title, "📶 WiFi-r opekkha korche… (Settings-e bodlano jay)", 0, true))
                    Thread.sleep(5000); w += 5
                }
                nm.notify(FG, build(prefix + job.title, "Link khoja hocche…", 0, true))
                // Any exception from the download counts as a failure and the loop moves on to the
                // next job.
                VideoDownloader.run(this, job.id, job.kind) { p ->
                    if (p != lastP) { lastP = p
                        val text = if (p >= 99) "File toiri hocche…"
                                 else if (job.kind == "mp3" && p >= 60) "MP3 banano hocche… $p%"
                                 else "$p%"
                        nm.notify(FG, build(prefix + job.title, text, p, true))
                    }
                }
                done++
            } catch (e: Exception) {
                failed++
                nm.notify(index + 1001, build("Download fail: ${job.title}", e.message?.take(80) ?: "Unknown error", 0, false))
            }
        }
        nm.notify(SUMMARY, build("CalmeLix download",
            if (failed == 0) "$done ta download shesh → Downloads/CalmeLix" else "$done ta shesh, $failed ta fail",
            100, false))
        // Removes the progress notification. The summary remains.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
