package com.calmelix.app

import android.app.NotificationManager
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The page reports [vid] playing; then the user taps the menu button and [labels] in the sheets it opens. */
internal fun playAndTap(act: MainActivity, vid: String, vararg labels: String) {
    (shadowOf(act.webView).getJavascriptInterface("YTC") as MainActivity.Bridge).onState(true, "t", "a", vid, 12.0, 300.0)
    TestSupport.idle()
    val fab = ArrayList<View>().also { act.window.decorView.findViewsWithText(it, "CalmeLix menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }[0]
    for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 1f, 1f, 0))
    for (l in labels) {
        val hits = ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, l, View.FIND_VIEWS_WITH_TEXT) }
        var v = hits.first { (it as TextView).text.toString() == l }
        while (!v.isClickable) v = v.parent as View
        v.performClick(); TestSupport.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val id = "aqz-KE-bpKQ"
    private val files = HashMap<String, ByteArrayOutputStream>()

    @Before fun setUp() {
        TestSupport.resetPrefs(); standin.StandIn.start()
        // Robolectric's FakeMediaProvider refuses video/* in Download/ even through MediaStore.Downloads (the
        // platform allows it): drop it, so inserts get plain row URIs, and keep what the app writes to each row.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
        for (i in 1..5) Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "$i").let { u ->
            shadowOf(TestSupport.app.contentResolver).registerOutputStreamSupplier(u) { ByteArrayOutputStream().also { files[u.toString()] = it } }
        }
    }

    private fun served(itag: Int) = URL("https://rr1---sn-standin.googlevideo.com/videoplayback?id=$id&itag=$itag").readBytes()

    private fun menu(vid: String, vararg labels: String, url: String? = null) =
        TestSupport.startMain().get().also { a -> url?.let { a.webView.loadUrl(it) }; playAndTap(a, vid, *labels) }

    /** Picks the choice whose label contains [what], then runs the DownloadService worker to the end. */
    private fun choose(what: String, before: () -> Unit = {}) {
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Ki download korben?" } == true }
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("🎬 Video 360p (47 KB)", "🎵 Audio M4A (23 KB)", "🎵 Audio MP3 (192 kbps)"), d.items.map { it.toString() })
        d.clickOnItem(d.items.indexOfFirst { it.contains(what) })
        before(); runService(1)
    }

    private fun runService(n: Int) {
        Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java))
        TestSupport.waitFor(30000) { nm.getNotification(502) != null }
        assertEquals(n, Prefs.downloads().length())
    }

    private fun saved(i: Int = 0) = Prefs.downloads().getJSONObject(i).let { it to files[it.getString("uri")]!!.toByteArray() }

    @Test fun videoFromMenuIsSavedAndListed() {
        menu(id, "Download")
        choose("360p")
        val (e, bytes) = saved()
        assertEquals("Surah Rahman Tilawat", e.getString("title"))
        assertEquals("Surah Rahman Tilawat.mp4", e.getString("name"))
        assertArrayEquals(served(18), bytes)
        assertEquals(bytes.size.toLong(), e.getLong("size"))
    }

    @Test fun mp3IsEncodedFromDecodedAudio() {
        menu(id, "Download")
        choose("MP3") {
            // The host's decoder: the extractor hands the downloaded file's bytes, the codec turns each into a stereo PCM frame.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(TestSupport.app.cacheDir, "dl_$id.m4a").path),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), served(140))
            ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(1024, 4096) { i, o ->
                while (i.hasRemaining()) { val s = (i.get() * 64).toShort(); o.putShort(s); o.putShort(s) } })
        }
        val (e, bytes) = saved()
        assertEquals("audio/mpeg", e.getString("mime"))
        assertTrue(bytes.size > 1000 && bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0)
    }

    @Test fun playlistQueuesEveryVideo() {
        menu(id, "Pura playlist download", url = "https://m.youtube.com/watch?v=$id&list=PLstandin0001")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Calm Playlist" } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); TestSupport.idle()
        assertEquals(3, DownloadService.total)
        runService(3)
        assertEquals(setOf("Surah Rahman Tilawat", "Test video", "Nature Walk"), (0..2).map { saved(it).first.getString("title") }.toSet())
    }

    @Test fun unknownVideoShowsToast() {
        menu("zzzzzzzzzzz", "Download")
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Download option pawa jayni") == true }
    }
}
