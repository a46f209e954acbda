/*
 * Checks Prayer's schedule logic against PrayerTimes.compute for fixed March 2024 days.
 * Prayer.clock is pinned and the default zone is set to Asia/Dhaka. It covers the next-prayer and
 * starting-now rules, formatting and the JSON for the page. It also covers the alarm that posts a
 * notification and re-arms for the next prayer, pausing playback when a prayer starts, and the
 * voice answer. tearDown restores the real clock and the zone, because both are JVM-wide.
 */
package com.calmelix.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrayerTest {
    /**
     * The default zone is saved so tearDown can put it back for other test classes.
     */
    private val tz0 = TimeZone.getDefault()
    private val app get() = TestSupport.app
    /**
     * Minutes of the day for 2024-03-d, computed with the same coordinates and offset every time,
     * so the expected values come from the same calculation that Prayer is checked against.
     */
    private fun pt(d: Int) = PrayerTimes.compute(2024, 3, d, 23.8103, 90.4125, 6.0)

    /** Puts Prayer's clock at minute [min] of 2024-03-[d] in Dhaka. */
    private fun at(d: Int, min: Int) {
        // Calendar months start at zero, so 2 is March here, while compute takes 3; clear() zeroes
        // seconds and milliseconds. For example, min 725 becomes 12:05.
        val t = Calendar.getInstance().apply { clear(); set(2024, 2, d, min / 60, min % 60) }.timeInMillis
        Prayer.clock = { t }
    }

    @Before fun setUp() {
        // at() builds its instants in the default zone, so Dhaka has to be set before any at()
        // call.
        TestSupport.resetPrefs(); TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"))
        Prefs.set("mode", "islamic")
    }
    @After fun tearDown() { Prayer.clock = { System.currentTimeMillis() }; TimeZone.setDefault(tz0) }

    @Test fun timesAndRules() {
        val p = pt(15)
        at(15, 0)
        // times() keeps five of the computed entries and leaves out p[1].
        assertArrayEquals(intArrayOf(p[0], p[2], p[3], p[4], p[5]), Prayer.times())
        // nextInfo is (index in the five-entry list, start minute, minutes left); five minutes
        // before p[2] gives (1, p[2], 5).
        at(15, p[2] - 5); assertEquals(Triple(1, p[2], 5), Prayer.nextInfo())
        // After the last prayer it wraps to the next day's first. With p[5]=1140 and
        // pt(16)[0]=290, the wait is 1440-1140-1+290 = 589.
        at(15, p[5] + 1); assertEquals(Triple(0, pt(16)[0], 1440 - p[5] - 1 + pt(16)[0]), Prayer.nextInfo())
        // startingNow still names Asr two minutes in, but not three minutes in.
        at(15, p[3] + 2); assertEquals("Asr", Prayer.startingNow())
        at(15, p[3] + 3); assertNull(Prayer.startingNow())
        // fmt turns minutes of the day into 12-hour text: 307 is 5:07 AM, and 0 is 12:00 AM.
        assertEquals(listOf("5:07 AM", "12:01 PM", "12:00 AM"), listOf(307, 721, 0).map(Prayer::fmt))
        val j = Prayer.json()
        assertEquals("Dhaka", j.getString("city")); assertEquals(5, j.getJSONArray("times").length())
        // The clock is still at p[3]+3, so the next prayer is p[4], which is index 3 of the five.
        assertEquals(3, j.getJSONObject("next").getInt("id")); assertTrue(j.getJSONArray("cities").length() > 10)
        assertEquals(277.6, j.getDouble("qibla"), 0.5)
        // An unknown city name falls back to Dhaka.
        Prefs.set("prayer_city", "Atlantis"); assertEquals("Dhaka", Prayer.city())
        Prefs.set("prayer_city", "Sylhet"); assertNotEquals(p[2], Prayer.times()[1])
    }

    @Test fun nextPrayerInDhakaWhateverThePhoneZone() {
        val p = pt(15); at(15, p[4] - 8)
        // The instant is already fixed, so changing the phone zone afterwards must not change the
        // Dhaka-local answer.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        assertEquals(Triple(3, p[4], 8), Prayer.nextInfo())
    }

    @Test fun alarmNotifiesAndRearms() {
        val p = pt(15); at(15, p[2] - 5)
        PrayerAlarm.schedule(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val a = am.peekNextScheduledAlarm()!!
        // Five minutes before Dhuhr, the alarm is set for the Dhuhr minute.
        assertEquals(Prayer.clock() + 5 * 60_000, a.triggerAtTime)
        // The clock moves to the Dhuhr minute before the alarm fires, so the receiver sees that
        // prayer as starting.
        at(15, p[2]); am.fireAlarm(a); TestSupport.idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4040)
        assertEquals("🕌 Dhuhr-er waqt hoyeche", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("prayer", n.channelId)
        // After notifying, the alarm re-arms for Asr, p[3]-p[2] minutes later.
        assertEquals(Prayer.clock() + (p[3] - p[2]) * 60_000L, am.peekNextScheduledAlarm()!!.triggerAtTime)
        Prefs.set("prayer_notify", "false"); PrayerAlarm.schedule(app)
        // Turning prayer_notify off and scheduling again leaves no alarm set.
        assertNull(am.peekNextScheduledAlarm())
    }

    @Test fun checkPrayerPausesOnce() {
        val p = pt(15); at(15, p[2])
        val act = TestSupport.startMain().get()
        val yt = shadowOf(act.webView).getJavascriptInterface("YTC") as MainActivity.Bridge
        // A playing state report in the Dhuhr minute makes the app send a pause command to the
        // page.
        yt.onState(true, "T", "A", "aqz-KE-bpKQ", 12.0, 300.0); TestSupport.idle()
        assertTrue(shadowOf(act.webView).lastEvaluatedJavascript.contains("__ytcCmd(\"pause\")"))
        // After the user plays again, a second state report in the same minute must not pause
        // again; the last script stays the play command.
        act.runCmd("play"); yt.onState(true, "T", "A", "aqz-KE-bpKQ", 13.0, 300.0); TestSupport.idle()
        assertTrue(shadowOf(act.webView).lastEvaluatedJavascript.contains("\"play\""))
    }

    @Test fun voiceAnswersNextPrayer() {
        val p = pt(15); at(15, p[2] - 5)
        TestSupport.startMain().get().handleVoice("next prayer time"); TestSupport.idle()
        assertEquals("🕌 Dhuhr · ${Prayer.fmt(p[2])}", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
