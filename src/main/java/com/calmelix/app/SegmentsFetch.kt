/*
 * Requests skip segments for one video in six categories and keeps only entries whose actionType
 * is skip; a missing actionType counts as skip. Each kept entry is reduced to [start, end,
 * category] and the list is always pushed to the page, empty if the request fails.
 */
package com.calmelix.app

import org.json.JSONArray
import org.json.JSONObject

// ---------- Sponsor skip segments (SponsorBlock) ----------
// Fetched natively and pushed back into the page.
class SegmentsFetch(
    private val videoId: String,
    private val activity: MainActivity,
    private val bridge: MainActivity.Bridge
) : () -> Unit {
    override fun invoke() {
        // The category list is a JSON array, URL-encoded to fit the query string.
        val cats = java.net.URLEncoder.encode(
            "[\"sponsor\",\"selfpromo\",\"interaction\",\"intro\",\"outro\",\"preview\"]", "UTF-8")
        val out = JSONArray()
        try {
            val (code, body) = Net.get(
                "https://sponsor.ajay.app/api/skipSegments?videoID=$videoId&categories=$cats",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0", 8000)
            if (code == 200) {
                val arr = JSONArray(body)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.optString("actionType", "skip") != "skip") continue
                    val seg = o.getJSONArray("segment")
                    // Example: a sponsor segment [12.5, 40.0] becomes [12.5,40.0,"sponsor"].
                    out.put(JSONArray().put(seg.getDouble(0)).put(seg.getDouble(1)).put(o.optString("category")))
                }
            }
        } catch (_: Exception) {}
        // Posted outside the try, so an error midway still sends the segments collected before it.
        activity.ui.post {
            activity.evalSafe(bridge.owner, "window.__ytcSB&&window.__ytcSB(${JSONObject.quote(videoId)},$out);")
        }
    }
}
