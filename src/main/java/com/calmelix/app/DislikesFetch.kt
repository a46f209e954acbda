/*
 * Runs a blocking GET for the video's vote counts with an 8-second timeout. On a 200 reply
 * carrying a non-negative dislikes count, it posts a script to the UI thread that passes the count
 * to the page hook of the bridge's owner.
 */
package com.calmelix.app

import org.json.JSONObject

// ---------- Return YouTube Dislike ----------
// Fetched natively and pushed back into the page.
class DislikesFetch(
    private val videoId: String,
    private val activity: MainActivity,
    private val bridge: MainActivity.Bridge
) : () -> Unit {
    override fun invoke() {
        try {
            val (code, body) = Net.get(
                "https://returnyoutubedislikeapi.com/votes?videoId=$videoId",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0", 8000)
            if (code == 200) {
                // A missing field defaults to -1, which the next check drops.
                val dis = JSONObject(body).optLong("dislikes", -1)
                if (dis >= 0) {
                    activity.ui.post {
                        activity.evalSafe(bridge.owner, "window.__ytcDislike&&window.__ytcDislike(${JSONObject.quote(videoId)},$dis);")
                    }
                }
            }
        } catch (_: Exception) {}
    }
}
