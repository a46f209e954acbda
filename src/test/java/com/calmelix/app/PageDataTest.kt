package com.calmelix.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native half of the page data: the page asks YTC for SponsorBlock, dislike and DeArrow data, the app fetches it and hands it back. */
@RunWith(RobolectricTestRunner::class)
class PageDataTest {
    /**
     * Video id used in every request, and expected inside each callback the page receives.
     */
    private val id = "aqz-KE-bpKQ"
    private lateinit var act: MainActivity
    private lateinit var ytc: MainActivity.Bridge

    @Before fun setUp() {
        TestSupport.resetPrefs(); standin.StandIn.start()
        act = TestSupport.startMain().get()
        // The bridge is read back from the shadow under the same name the page script uses.
        ytc = shadowOf(act.webView).getJavascriptInterface("YTC") as MainActivity.Bridge
    }

    @After fun tearDown() { standin.StandIn.start() }

    /**
     * orEmpty keeps startsWith working before any script has been evaluated.
     */
    private fun js() = shadowOf(act.webView).lastEvaluatedJavascript.orEmpty()

    @Test fun segmentsDislikesAndBrandingReachThePage() {
        ytc.getSegments(id)
        // The answer comes from a worker thread, so the main looper has to be idled until the
        // callback script appears.
        TestSupport.waitFor { js().startsWith("window.__ytcSB") }
        // Only the skip categories the app asks for come back, as [start, end, category].
        assertTrue(js(), js().contains("[95.2,121.8,\"sponsor\"]") && js().contains("\"intro\"") && js().contains("\"outro\""))
        assertFalse(js().contains("music_offtopic"))
        ytc.getDislikes(id)
        TestSupport.waitFor { js().startsWith("window.__ytcDislike") }
        // The dislike count reaches the page as a bare number after the id, guarded by a check
        // that the page function exists.
        assertEquals("window.__ytcDislike&&window.__ytcDislike(\"$id\",96);", js())
        ytc.getBranding(id)
        TestSupport.waitFor { js().startsWith("window.__ytcBrand") }
        // Branding carries both the replacement title and a thumbnail URL built from the id and a
        // timestamp.
        assertTrue(js(), js().contains("\"Surah Ar-Rahman, full recitation\"") && js().contains("videoID=$id&time=42.5"))
    }

    @Test fun withoutNetworkThePageGetsNoSegmentsAndNoCount() {
        standin.StandIn.stop()
        ytc.getSegments(id)
        TestSupport.waitFor { js().startsWith("window.__ytcSB") }
        // With no server, segments still get a callback, with an empty array, so the page is not
        // left waiting.
        assertEquals("window.__ytcSB&&window.__ytcSB(\"$id\",[]);", js())
        ytc.getDislikes(id)
        // Dislikes send nothing on failure: after half a second and an idle, the last script is
        // still the segments callback.
        Thread.sleep(500); TestSupport.idle()
        assertTrue(js().startsWith("window.__ytcSB"))
    }
}
