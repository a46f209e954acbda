/*
 * Checks that playback reported by the page through the activity's bridge drives MediaService: its
 * notification, its seek action and its shutdown. setUp resets Prefs and the service's shared
 * static state so one test's playback cannot leak into the next. play() starts MainActivity,
 * reports playback, and takes the service intent the activity started. It then builds that service
 * by hand, since Robolectric only records started services.
 */
package com.calmelix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {
    private val app get() = TestSupport.app
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var act: MainActivity
    private fun bridge() = shadowOf(act.webView).getJavascriptInterface("YTC") as MainActivity.Bridge

    /**
     * MediaService.state is shared across instances, so it is replaced before each test.
     */
    @Before fun setUp() { TestSupport.resetPrefs(); MediaService.state = MediaService.State() }

    /** Starts the app, lets the page report playback and builds the service the app started. */
    private fun play(intent: Intent = Intent(Intent.ACTION_MAIN)): ServiceController<MediaService> {
        act = TestSupport.startMain(intent).get()
        // Lets the activity's delayed startup work run before the page reports playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        bridge().onState(true, "T", "A", "aqz-KE-bpKQ", 12.0, 300.0); TestSupport.idle()
        val i = shadowOf(app).nextStartedService
        assertEquals(MediaService::class.java.name, i.component!!.className)
        // create(), then one onStartCommand with start id 1, as the system would after
        // startService.
        return Robolectric.buildService(MediaService::class.java, i).create().startCommand(0, 1)
    }

    @Test fun foregroundNotificationFollowsState() {
        val svc = play()
        val n = shadowOf(svc.get()).lastForegroundNotification
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A", n.extras.getString(Notification.EXTRA_TEXT))
        // Action 1 is the middle play/pause button. Its label follows the playing flag: "Pause"
        // while playing, "Play" when paused.
        assertEquals("Pause", n.actions[1].title)
        bridge().onState(false, "T", "A", "aqz-KE-bpKQ", 13.0, 300.0); TestSupport.idle()
        assertEquals("Play", nm.getNotification(601).actions[1].title)
        svc.destroy()
    }

    @Test fun fwdActionSeeksThePage() {
        val svc = play()
        // The forward action reaches the activity's page as a relative seek of 10.
        svc.get().onStartCommand(Intent(app, MediaService::class.java).setAction("ytc.fwd"), 0, 2); TestSupport.idle()
        assertTrue(shadowOf(act.webView).lastEvaluatedJavascript.contains("seekrel:10"))
        svc.destroy()
    }

    @Test fun closingPlayerStopsService() {
        Prefs.set("mini_player", "false")
        val svc = play(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=aqz-KE-bpKQ")))
        // With mini_player off, back closes the player. This stops the service and clears playing.
        // destroy() then clears running and removes notification 601.
        @Suppress("DEPRECATION") act.onBackPressed(); TestSupport.idle()
        assertEquals(MediaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(MediaService.state.playing)
        svc.destroy()
        assertFalse(MediaService.running); assertNull(nm.getNotification(601))
    }
}
