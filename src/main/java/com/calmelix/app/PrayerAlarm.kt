package com.calmelix.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

// Namaz-er waqt-e notification: ekta alarm, porer namaz-e; fire hole porerta abar set.
object PrayerAlarm {
    private const val NOTIF = 4040   // same id as checkPrayer's, so one prayer shows one notification

    private fun pending(ctx: Context, id: Int = 0) = PendingIntent.getBroadcast(ctx, 4041,
        Intent(ctx, Receiver::class.java).putExtra("id", id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** One alarm at the next prayer while Islamic mode and prayer_notify are on; otherwise none. */
    fun schedule(ctx: Context) {
        Prefs.init(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        if (!Prefs.islamic() || !Prefs.b("prayer_notify")) { am.cancel(pending(ctx)); return }
        val c = Prayer.now(); val (id, _, left) = Prayer.nextInfo(c)
        // Start of the prayer's minute. Inexact alarms never fire early, so on firing nextInfo
        // already points at the prayer after it. No exact-alarm permission is needed.
        val at = c.timeInMillis - c.get(Calendar.SECOND) * 1000 - c.get(Calendar.MILLISECOND) + left * 60_000L
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx, id))
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            Prefs.init(ctx)
            if (Prefs.islamic() && Prefs.b("prayer_notify")) try {
                val nm = ctx.getSystemService(NotificationManager::class.java)
                if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(NotificationChannel("prayer", "Namaz-er waqt", NotificationManager.IMPORTANCE_HIGH))
                val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, "prayer") else @Suppress("DEPRECATION") Notification.Builder(ctx)
                val open = PendingIntent.getActivity(ctx, NOTIF,
                    Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val name = Prayer.name(intent.getIntExtra("id", 0).coerceIn(0, 4))
                nm.notify(NOTIF, b.setSmallIcon(R.drawable.ic_notif).setContentTitle("🕌 $name-er waqt hoyeche")
                    .setContentText(Prayer.city()).setContentIntent(open).setAutoCancel(true).build())
            } catch (_: Exception) {}
            schedule(ctx)
        }
    }
}
