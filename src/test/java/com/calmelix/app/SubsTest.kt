package com.calmelix.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubsTest {
    private val nm get() = shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() { TestSupport.resetPrefs(); standin.StandIn.start() }

    private fun subTo(vararg ids: String) = ids.forEach { Prefs.addSub(it, "https://www.youtube.com/channel/$it") }

    @Test fun subscribeByHandleStoresChannelId() {
        val act = TestSupport.startMain().get()
        playAndTap(act, "aqz-KE-bpKQ", "Channel", "Subscribe")
        // No JavaScript runs here: answer window.__ytcChannel() as the page would (a JSON-encoded string).
        val page = JSONObject().put("name", "Quran Recitations").put("url", "https://m.youtube.com/@quranrecitations")
        // evaluateJavascript returns a JSON-encoded value, so the page's JSON string is quoted
        // once more before it is handed to the callback.
        shadowOf(act.webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(page.toString()))
        // The handle URL has to be resolved over the network into a channel id, which is stored as
        // the first subscription.
        TestSupport.waitFor { Prefs.subs().optJSONObject(0)?.optString("id") == "UCabcdefghijklmnopqrstuv" }
    }

    @Test fun subsPageGetsFeedNewestFirst() {
        subTo("UCabcdefghijklmnopqrstuv", "UCzyxwvutsrqponmlkjihgfe")
        // The extra "page" picks the subs page of LocalActivity.
        val act = Robolectric.buildActivity(LocalActivity::class.java, Intent(TestSupport.app, LocalActivity::class.java).putExtra("page", "subs")).setup().get()
        // The WebView is the first child of the content view.
        val web = act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        (shadowOf(web).getJavascriptInterface("App") as LocalActivity.Bridge).loadFeed()
        TestSupport.waitFor(15000) { shadowOf(web).lastEvaluatedJavascript?.startsWith("window.onFeed") == true }
        val js = shadowOf(web).lastEvaluatedJavascript
        // The feed array is the argument between the first "(" and the last ")" of the
        // window.onFeed call.
        val feed = JSONArray(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')))
        val items = (0 until feed.length()).map { feed.getJSONObject(it) }
        assertEquals(setOf("aqz-KE-bpKQ", "dQw4w9WgXcQ", "M7lc1UVf-VE"), items.map { it.getString("id") }.toSet())
        // Publish times must already be in descending order, which shows the two channels' feeds
        // were merged by time.
        assertEquals(items.map { it.getLong("published") }.sortedDescending(), items.map { it.getLong("published") })
        assertTrue(items.all { it.getString("title").isNotEmpty() && it.getString("channel").isNotEmpty() && it.getString("thumb").startsWith("https://") })
    }

    /** Runs FeedJob once as the system would; false when it ended at once. */
    private fun runJob(): Boolean {
        val job = Robolectric.buildService(FeedJob::class.java).create().get()
        // Job id 3131; the other arguments are left empty because only onStartJob's own logic is
        // under test.
        val started = job.onStartJob(JobParameters(null, "", 3131, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        // true from onStartJob means the work went on in the background, so the test waits until
        // the job reports finished.
        if (started) TestSupport.waitFor(15000) { shadowOf(job).isJobFinished }
        return started
    }

    @Test fun feedJobNotifiesOnlyNewUploads() {
        subTo("UCabcdefghijklmnopqrstuv", "UCzyxwvutsrqponmlkjihgfe")
        assertTrue(runJob())
        // The first run only records what it sees, so every current upload counts as already seen
        // and nothing is notified.
        assertTrue(nm.allNotifications.isEmpty())
        val feed = Subs.feed().getJSONObject(0)
        // A new upload: the newest video was not there at the last run.
        val seen = JSONArray(Prefs.sp.getString("seen_videos", "[]"))
        // Taking the newest id out of seen_videos makes the next run treat that video as a new
        // upload.
        Prefs.sp.edit().putString("seen_videos", JSONArray((0 until seen.length()).map { seen.getString(it) } - feed.getString("id")).toString()).commit()
        assertTrue(runJob())
        // Each notification's id is the video id's hashCode.
        val n = nm.getNotification(feed.getString("id").hashCode())
        assertEquals(feed.getString("channel"), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(feed.getString("title"), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("https://m.youtube.com/watch?v=" + feed.getString("id"), shadowOf(n.contentIntent).savedIntent.dataString)
        assertEquals(1, nm.allNotifications.size)
    }

    /**
     * Starting with 1500 seen ids, a run must keep every fresh id and drop exactly as many of the
     * oldest entries. For example, 3 fresh ids drop old0000 to old0002.
     */
    @Test fun feedJobDropsTheOldestSeenIdsAtTheCap() {
        subTo("UCabcdefghijklmnopqrstuv", "UCzyxwvutsrqponmlkjihgfe")
        val old = (0 until 1500).map { "old%04d".format(it) }
        Prefs.sp.edit().putString("seen_videos", JSONArray(old).toString()).commit()
        assertTrue(runJob())
        val feed = Subs.feed(); val seen = JSONArray(Prefs.sp.getString("seen_videos", "[]"))
        val kept = (0 until seen.length()).map { seen.getString(it) }.toSet()
        val fresh = (0 until feed.length()).map { feed.getJSONObject(it).getString("id") }
        assertTrue(kept.containsAll(fresh))
        assertEquals(old.take(fresh.size), old.filterNot { it in kept })
    }

    @Test fun feedJobWithoutSubsEndsAtOnce() {
        // With no subscriptions the job reports false, meaning no background work was started.
        assertFalse(runJob())
    }
}
