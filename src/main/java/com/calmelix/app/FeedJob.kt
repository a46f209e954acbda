/*
 * A periodic background job notifies about new videos in the subscription feed. schedule keeps
 * exactly one persisted job registered while the new_video_notif setting is on, and cancels it
 * when the setting is off. Each run does its work in check on a separate thread and then calls
 * jobFinished. check compares feed ids against a seen list stored in prefs and records every new
 * id. It notifies at most six of them, only those published in the last 48 hours.
 */
package com.calmelix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// App close thakleo periodic-vabe Subs feed check kore notun
// upload thakle notification deya (JobScheduler).
class FeedJob : JobService() {
    companion object {
        /**
         * A fixed id lets schedule detect, and cancel, this one job.
         */
        private const val JOB_ID = 3131

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            if (!Prefs.b("new_video_notif")) {
                js.cancel(JOB_ID); return
            }
            // Already pending: rescheduling would restart the period, so nothing is done.
            if (js.allPendingJobs.any { it.id == JOB_ID }) return
            val ji = JobInfo.Builder(JOB_ID, ComponentName(ctx, FeedJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(3 * 60 * 60 * 1000L)
                .setPersisted(true)
                .build()
            try { js.schedule(ji) } catch (_: Exception) {}
        }
    }

    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        Prefs.init(this)
        // Returning false ends the run at once when notifications are off or there are no
        // subscriptions.
        if (!Prefs.b("new_video_notif") || Prefs.subs().length() == 0) return false
        worker = thread {
            try { check() } catch (_: Exception) {}
            // Called whether or not check threw. false means no retry; the periodic schedule
            // continues.
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the scheduler to retry this run.
        worker?.interrupt(); return true
    }

    private fun check() {
        val feed = Subs.feed()
        val seenArr = JSONArray(Prefs.sp.getString("seen_videos", "[]"))
        // Insertion order keeps the oldest ids first, so the cap below drops those.
        val seen = LinkedHashSet<String>().apply {
            for (i in 0 until seenArr.length()) add(seenArr.getString(i))
        }
        // An empty seen list marks the first run. All current ids are recorded without notifying,
        // so the existing backlog produces no alerts.
        val firstRun = seen.isEmpty()
        val fresh = ArrayList<JSONObject>()
        for (i in 0 until feed.length()) {
            val v = feed.getJSONObject(i)
            val id = v.optString("id")
            // Adding each id as it is met also skips duplicates within the same feed.
            if (id.isEmpty() || seen.contains(id)) continue
            seen.add(id)
            // shudhu shesh 48 ghontar video notif-e, pura backlog na
            val pub = v.optLong("published")
            // pub is compared to epoch milliseconds against 172,800,000 ms (48 h). A missing
            // published value reads as 0, so that video is never notified.
            if (!firstRun && System.currentTimeMillis() - pub < 48 * 3600 * 1000L) fresh.add(v)
        }
        // cap
        val out = JSONArray()
        // Keeps the 1500 most recently inserted ids and drops the oldest.
        seen.toList().takeLast(1500).forEach { out.put(it) }
        // Saved before any notification is posted, so a failure below cannot cause a repeat alert
        // on the next run.
        Prefs.sp.edit().putString("seen_videos", out.toString()).apply()
        if (fresh.isEmpty()) return

        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(
                NotificationChannel("newvideos", "Notun video", NotificationManager.IMPORTANCE_DEFAULT))
        // At most six notifications, in feed order. n gives request codes 600 to 605.
        for ((n, v) in fresh.take(6).withIndex()) {
            val id = v.optString("id")
            val bmp: Bitmap? = try {
                // Fetched on the job thread. Any error yields null, and the notification is posted
                // without a picture.
                URL(v.optString("thumb")).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            val open = PendingIntent.getActivity(this, 600 + n,
                Intent(this, MainActivity::class.java)
                    .setData(Uri.parse("https://m.youtube.com/watch?v=$id"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "newvideos")
                    else @Suppress("DEPRECATION") Notification.Builder(this)
            b.setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(v.optString("channel"))
                .setContentText(v.optString("title"))
                .setContentIntent(open).setAutoCancel(true).setGroup("newvideos")
            if (bmp != null)
                b.setLargeIcon(bmp).setStyle(Notification.BigPictureStyle().bigPicture(bmp).setSummaryText(v.optString("title")))
            // Using the hash of the video id as the notification id means the same video replaces
            // its earlier notification rather than adding a second one.
            nm.notify(id.hashCode(), b.build())
        }
    }
}
