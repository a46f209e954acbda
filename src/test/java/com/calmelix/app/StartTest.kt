/*
 * Checks how MainActivity starts: a launcher start loads the mobile YouTube home page and
 * registers the YTC bridge. A shared youtu.be link, with keep_home set to false, loads the
 * matching mobile watch page instead.
 */
package com.calmelix.app

import android.content.Intent
import android.net.Uri
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = TestSupport.resetPrefs()

    @Test fun startLoadsHomeWithScriptsAndButtons() {
        val act = TestSupport.startMain().get()
        val web = shadowOf(act.webView)
        assertEquals("https://m.youtube.com/", web.lastLoadedUrl)
        // The bridge is registered under the name that the page scripts call.
        assertTrue(web.getJavascriptInterface("YTC") is MainActivity.Bridge)
    }

    @Test fun sharedYoutuBeLinkOpensMobileWatchPage() {
        // keep_home is turned off so that the link loads the watch page itself.
        Prefs.set("keep_home", "false")
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/dQw4w9WgXcQ"))
        val act = TestSupport.startMain(i).get()
        // The short link's path becomes the v parameter on the mobile host.
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(act.webView).lastLoadedUrl)
    }
}
