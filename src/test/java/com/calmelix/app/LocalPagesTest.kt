/*
 * Tests LocalActivity's App bridge directly. open starts the activity with a page extra, checks
 * that the WebView loaded local.html with that fragment and returns the registered "App"
 * interface. The tests then call its methods and check Prefs, toasts, written files and started
 * activities. Prefs are reset before each test, so every test starts empty.
 */
package com.calmelix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** LocalActivity's App bridge, one test per local page's job (the page itself: LocalPageTest). */
@RunWith(RobolectricTestRunner::class)
class LocalPagesTest {
    @Before fun setUp() = TestSupport.resetPrefs()

    private lateinit var act: LocalActivity

    /**
     * The WebView must be the first child of the content view; a different view there fails the
     * cast.
     */
    private fun open(page: String): LocalActivity.Bridge {
        act = Robolectric.buildActivity(LocalActivity::class.java, Intent().putExtra("page", page)).setup().get()
        val web = act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/local.html#$page", shadowOf(web).lastLoadedUrl)
        return shadowOf(web).getJavascriptInterface("App") as LocalActivity.Bridge
    }

    /** The bridge asks for a document; the picker answers with [f]. */
    private fun pick(req: Int, f: File, ask: () -> Unit) {
        // ask must start an activity for a result; the request code is checked and the picker's
        // reply is delivered as RESULT_OK with the file's URI.
        ask(); TestSupport.idle()
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(req, started.requestCode)
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        TestSupport.idle()
    }

    @Test fun settingsSetGetAndBackupRestore() {
        val app = open("settings")
        app.set("hide_shorts", "false"); app.set("speed", "1.5")
        val s = JSONObject(app.getSettings())
        assertFalse(s.getBoolean("hide_shorts")); assertEquals("1.5", s.getString("speed"))
        val f = File.createTempFile("calmelix-backup", ".json").apply { deleteOnExit() }
        pick(LocalActivity.REQ_BACKUP, f) { app.backup() }
        assertEquals("Backup save hoyeche", ShadowToast.getTextOfLatestToast())
        assertEquals("1.5", JSONObject(f.readText()).getJSONObject("settings").getString("speed"))
        // speed is changed after the backup, so the 1.5 read at the end can only come from the
        // restore.
        app.set("speed", "2")
        pick(LocalActivity.REQ_RESTORE, f) { app.restore() }
        assertEquals("Restore hoyeche", ShadowToast.getTextOfLatestToast())
        assertEquals("1.5", Prefs.s("speed"))
    }

    @Test fun libraryPlayPlaylistQueuesTheRest() {
        val app = open("library")
        val p = Prefs.createPlaylist("Calm")
        for (id in listOf("aqz-KE-bpKQ", "dQw4w9WgXcQ", "M7lc1UVf-VE")) Prefs.addToPlaylist(p, id, "t $id", "c")
        app.playPlaylist(p); TestSupport.idle()
        // The first video is opened through a watch URL, and only the other two stay queued, in
        // insertion order.
        assertEquals("dQw4w9WgXcQ,M7lc1UVf-VE", List(Prefs.queue().length()) { Prefs.queue().getJSONObject(it).getString("id") }.joinToString(","))
        assertEquals("https://m.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test fun downloadDeleteRemovesFileAndEntry() {
        val app = open("downloads")
        val f = File.createTempFile("Nature Walk", ".mp4").apply { writeText("x") }
        Prefs.addDownload("Nature Walk", Uri.fromFile(f).toString(), "video/mp4", f.name, 1)
        app.deleteDownload(0)
        assertFalse(f.exists()); assertEquals(0, Prefs.downloads().length())
    }

    @Test fun islamicPrayerInfoAndTasbihKv() {
        val app = open("islamic")
        Prefs.set("prayer_city", "Chattogram")
        val p = JSONObject(app.prayerInfo())
        assertEquals("Chattogram", p.getString("city")); assertEquals(5, p.getJSONArray("times").length())
        app.kvSet("tasbih", "33"); assertEquals("33", app.kvGet("tasbih"))
        // 20005 characters are stored but 20000 are read back, so kvSet cuts longer values to that
        // length.
        app.kvSet("long", "a".repeat(20005)); assertEquals(20000, app.kvGet("long").length)
    }

    @Test fun subsRemove() {
        val app = open("subs")
        Prefs.addSub("Quran Recitations", "https://www.youtube.com/channel/UCabcdefghijklmnopqrstuv")
        Prefs.addSub("Calm Nature", "https://www.youtube.com/channel/UCzyxwvutsrqponmlkjihgfe")
        // Index 0 is the first subscription added, so only "Calm Nature" should remain.
        app.removeSub(0)
        assertEquals("Calm Nature", JSONArray(app.getSubs()).getJSONObject(0).getString("name"))
        assertEquals(1, JSONArray(app.getSubs()).length())
    }
}
