/*
 * Drives fake playback for manual testing. For twenty one-second ticks it pushes mode-specific
 * events through the given bridge, then runs a longer phase for some modes. UI changes are posted
 * to activity.ui while the timing comes from Thread.sleep, so invoke blocks its calling thread for
 * at least twenty seconds. An unknown mode sends nothing but still sleeps through the first phase.
 */
package com.calmelix.app

import android.util.Log

// Debug simulation: feeds fake playback events through the bridge for the given mode.
class DebugSimRunner(
    private val mode: String,
    private val bridge: MainActivity.Bridge,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        var i = 0
        while (i < 20) {
            // Position climbs 10.0, 11.0 up to 29.0 over the ticks against a 200-second duration.
            when (mode) {
                "bg", "play" -> bridge.onState(true, "Test video", "Chan", "dQw4w9WgXcQ", 10.0 + i, 200.0)
                "queue" -> {
                    Prefs.enqueue("abcdefghijk", "Q", "C", true)
                    bridge.queueNext()
                }

                "history" -> {
                    bridge.addHistory("dQw4w9WgXcQ", "Test video", "Chan")
                    bridge.histPos("dQw4w9WgXcQ", 50.0, 200.0)
                }
            }
            Thread.sleep(1000)
            i++
        }
        if (mode == "pip" || mode == "paused") {
            // pip reports playing and paused reports stopped; both send 300 updates at positions
            // 30.0 to 329.0 of 500 through a new bridge on the main web view.
            val playing = mode == "pip"
            var j = 0
            while (j < 300) {
                activity.Bridge(activity.webView).onState(playing, "Test video", "Chan", "dQw4w9WgXcQ", 30.0 + j, 500.0)
                Thread.sleep(1000)
                j++
            }
        }
        if (mode == "bg") {
            activity.ui.post {
                activity.isPlaying = true
                activity.videoId = "dQw4w9WgXcQ"
                activity.enterMini()
                Log.i("CalmeLixSim", "bg mini=${activity.mini != null}")
            }
            var k = 0
            while (k < 400) {
                // Updates go out only while a mini player exists; ticks where it is null still
                // take a second.
                if (activity.mini != null) activity.Bridge(activity.mini!!).onState(
                    true, "Test video", "Chan", "dQw4w9WgXcQ", 30.0 + k, 500.0
                )
                Thread.sleep(1000)
                k++
            }
        }
        if (mode == "play") {
            activity.ui.post {
                activity.isPlaying = true
                activity.videoId = "dQw4w9WgXcQ"
                activity.enterMini()
                Log.i("CalmeLixSim", "1 mini=${activity.mini != null}")
            }
            // The 8-second gaps space out the posted transitions: enter, expand, enter again, then
            // close.
            Thread.sleep(8000)
            activity.ui.post {
                activity.expandMini()
                Log.i("CalmeLixSim", "2 expanded mini=${activity.mini != null}")
            }
            Thread.sleep(8000)
            activity.ui.post {
                activity.isPlaying = true
                activity.videoId = "dQw4w9WgXcQ"
                activity.enterMini()
                Log.i("CalmeLixSim", "3 mini again=${activity.mini != null}")
            }
            Thread.sleep(8000)
            activity.ui.post {
                activity.closeMini()
                Log.i("CalmeLixSim", "4 closed mini=${activity.mini != null}")
            }
        }
    }
}
