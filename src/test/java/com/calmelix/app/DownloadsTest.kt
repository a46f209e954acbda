package com.calmelix.app

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The platform's downloads collection: any MIME type, only under Download/; each row a real file on external storage. */
class DownloadsProvider : ContentProvider() {
    /**
     * Maps each inserted row id to its file; last only grows, so ids are never reused.
     */
    private val rows = HashMap<Long, File>()
    private var last = 0L
    override fun onCreate() = true
    /**
     * An insert is refused with null unless RELATIVE_PATH starts with the Download directory; the
     * id is incremented first, so the first row is 1.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri? {
        val dir = v?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.takeIf { it.startsWith(Environment.DIRECTORY_DOWNLOADS) } ?: return null
        val f = File(Environment.getExternalStorageDirectory(), dir + "/" + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        f.parentFile!!.mkdirs()
        rows[++last] = f
        return ContentUris.withAppendedId(uri, last)
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))
    /**
     * Writes nothing and only reports whether the row exists, which is enough for a caller that
     * expects one row to be updated.
     */
    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<String>?) = if (ContentUris.parseId(uri) in rows) 1 else 0
    /**
     * The row is removed even when deleting the file fails, but 1 is returned only when the file
     * was really deleted.
     */
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = if (rows.remove(ContentUris.parseId(uri))?.delete() == true) 1 else 0
    override fun query(uri: Uri, p: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}

/** The page reports [vid] playing; then the user taps the menu button and [labels] in the sheets it opens. */
internal fun playAndTap(act: MainActivity, vid: String, vararg labels: String) {
    (shadowOf(act.webView).getJavascriptInterface("YTC") as MainActivity.Bridge).onState(true, "t", "a", vid, 12.0, 300.0)
    TestSupport.idle()
    val fab = ArrayList<View>().also { act.window.decorView.findViewsWithText(it, "CalmeLix menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }[0]
    // A press and a release are dispatched instead of performClick, so the button's own touch
    // handling sees a complete tap at (1, 1).
    for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 1f, 1f, 0))
    for (l in labels) {
        // The search matches views whose text contains the label, so the next line keeps only the
        // view whose text equals it exactly.
        val hits = ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, l, View.FIND_VIEWS_WITH_TEXT) }
        var v = hits.first { (it as TextView).text.toString() == l }
        // The label's TextView may not be clickable itself, so the loop climbs to the nearest
        // clickable ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick(); TestSupport.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val id = "aqz-KE-bpKQ"

    @Before fun setUp() {
        TestSupport.resetPrefs(); standin.StandIn.start()
        // Robolectric's FakeMediaProvider refuses video/* in Download/ even through MediaStore.Downloads (the
        // platform allows it): the host's part is this test's own provider, which keeps the platform's rule.
        Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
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
        // before runs after the choice and ahead of the service, so the MP3 test can install its
        // shadows before the worker reads the cached file.
        before(); runService(1)
    }

    private fun runService(n: Int) {
        Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java))
        // The worker counts as finished once notification 502 is posted, within 30 s; only then is
        // the number of Prefs entries checked.
        TestSupport.waitFor(30000) { nm.getNotification(502) != null }
        assertEquals(n, Prefs.downloads().length())
    }

    private fun saved(i: Int = 0) = Prefs.downloads().getJSONObject(i).let {
        it to File(Environment.getExternalStorageDirectory(), "Download/CalmeLix/" + it.getString("name")).readBytes()
    }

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
            // Each input byte, multiplied by 64, becomes one 16-bit sample that is written twice,
            // once for each stereo channel.
            ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(1024, 4096) { i, o ->
                while (i.hasRemaining()) { val s = (i.get() * 64).toShort(); o.putShort(s); o.putShort(s) } })
        }
        val (e, bytes) = saved()
        assertEquals("audio/mpeg", e.getString("mime"))
        // An MPEG audio frame begins with 11 set sync bits, so the first byte is 0xFF and the top
        // three bits of the second byte are set.
        assertTrue(bytes.size > 1000 && bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0)
    }

    @Test fun playlistQueuesEveryVideo() {
        menu(id, "Pura playlist download", url = "https://m.youtube.com/watch?v=$id&list=PLstandin0001")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Calm Playlist" } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestSupport.idle()
        // All three playlist videos must be queued before the worker runs.
        assertEquals(3, DownloadService.total)
        runService(3)
        assertEquals(setOf("Surah Rahman Tilawat", "Test video", "Nature Walk"), (0..2).map { saved(it).first.getString("title") }.toSet())
    }

    @Test fun unknownVideoShowsToast() {
        menu("zzzzzzzzzzz", "Download")
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Download option pawa jayni") == true }
    }
}
