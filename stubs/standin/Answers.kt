// Stands in for the outside services' answers: SponsorBlock (skipSegments, DeArrow branding),
// Return YouTube Dislike, YouTube (channel feeds and pages, player and playlist data,
// media bytes, thumbnails) and GitHub (update.json, filters.json, the release APK). Each answer
// is computed per request from stubs/data/standin.json; what the data does not hold is a 404.
// Requests arrive as /<host><path>?<query> (see StandIn).
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Random
import java.util.UUID
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each request the local server receives: route takes the path's first segment as the
 * host, reads the query and any POST body as JSON, rereads stubs/data/standin.json on every
 * request and passes them to one builder per service. A null result becomes a 404 and a throw
 * becomes a 500 carrying the error's text. Headers go out before the body, and the exchange is
 * closed even when writing fails.
 */
internal object Answers {
    private class Reply(val code: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private fun text(s: String, type: String, code: Int = 200) = Reply(code, s.toByteArray(), type)
    private fun json(o: Any) = text(o.toString(), "application/json; charset=utf-8")
    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun a(vararg x: Any) = JSONArray().apply { x.forEach { put(it) } }
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun JSONObject.video(id: String?) = id?.let { getJSONObject("videos").optJSONObject(it) }
    private fun JSONObject.channel(id: String?) = id?.let { getJSONObject("channels").optJSONObject(it) }
    // A release's tag and asset name follow its version name: v7.5, CalmeLix-7.5.apk.
    private fun JSONObject.asset() = getJSONObject("update").getString("name").let { "v$it" to "CalmeLix-$it.apk" }

    fun handle(x: HttpExchange) {
        val r = try { route(x) } catch (e: Throwable) { text("Stand-in error: $e", "text/plain", 500) }
            ?: text("Not Found", "text/plain", 404)
        try {
            r.headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
            x.responseHeaders.add("Content-Type", r.type)
            x.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            x.responseBody.write(r.body)
        } finally { x.close() }
    }

    private fun route(x: HttpExchange): Reply? {
        val parts = x.requestURI.rawPath.removePrefix("/").split("/", limit = 2)
        val host = parts[0].lowercase(); val path = "/" + parts.getOrElse(1) { "" }
        val seg = path.split("/").filter { it.isNotEmpty() }
        val q = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = if (x.requestMethod == "POST") JSONObject(x.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else null
        val d = JSONObject(File("stubs/data/standin.json").readText())
        val rn = seg.take(2).joinToString("/"); val repo = d.getJSONObject("repos").optJSONObject(rn)
        return when {
            host == "sponsor.ajay.app" && path == "/api/skipSegments" -> segments(d, q)
            host == "sponsor.ajay.app" && path == "/api/branding" -> branding(d, q["videoID"])
            host == "returnyoutubedislikeapi.com" && path == "/votes" -> votes(d, q["videoId"])
            host == "img.youtube.com" || host.matches(Regex("i\\d?\\.ytimg\\.com")) ->
                if (seg.size == 3 && seg[0] == "vi" && seg[2].endsWith(".jpg")) jpeg(d, seg[1]) else null
            host.endsWith(".googlevideo.com") && path == "/videoplayback" -> media(d, q["id"], q["itag"])
            host == "youtube.com" || host.endsWith(".youtube.com") -> youtube(d, path, seg, q, body)
            host == "raw.githubusercontent.com" && seg.size == 4 -> raw(repo, rn, seg[3])
            host == "github.com" && seg.size == 6 && seg[2] == "releases" && seg[3] == "download" ->
                // the download host's one redirect, to where the asset's bytes live
                repo?.takeIf { it.asset() == seg[4] to seg[5] }?.let {
                    Reply(302, ByteArray(0), "text/html", mapOf("Location" to "https://objects.githubusercontent.com/$rn/${seg[5]}"))
                }
            host == "objects.githubusercontent.com" && seg.size == 3 ->
                repo?.takeIf { it.asset().second == seg[2] }?.let { File(it.getString("apk")) }?.takeIf { it.isFile }
                    ?.let { Reply(200, it.readBytes(), "application/vnd.android.package-archive") }
            else -> null
        }
    }

    // SponsorBlock: only the asked categories (its default is sponsor); none left is its 404.
    private fun segments(d: JSONObject, q: Map<String, String>): Reply? {
        val id = q["videoID"]; val v = d.video(id) ?: return null
        val asked = JSONArray(q["categories"] ?: "[\"sponsor\"]").let { c -> (0 until c.length()).map { c.getString(it) } }
        val segs = v.optJSONArray("segments") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until segs.length()) {
            val s = segs.getJSONArray(i)
            if (s.getString(2) in asked) out.put(o("segment" to a(s.getDouble(0), s.getDouble(1)), "category" to s.getString(2),
                "actionType" to "skip", "UUID" to UUID.nameUUIDFromBytes("$id/$i".toByteArray()).toString().replace("-", "")))
        }
        return if (out.length() == 0) null else json(out)
    }

    private fun branding(d: JSONObject, id: String?): Reply? {
        val b = d.video(id)?.optJSONObject("dearrow") ?: return null
        fun one(k: String, x: Any) = a(o(k to x, "original" to false, "votes" to b.getInt("votes"), "locked" to b.getBoolean("locked")))
        return json(o("titles" to one("title", b.getString("title")), "thumbnails" to one("timestamp", b.getDouble("thumb"))))
    }

    private fun votes(d: JSONObject, id: String?): Reply? {
        val v = d.video(id) ?: return null
        // Return YouTube Dislike's own answer also carries fields such as rating and dateCreated;
        // here only these four come back.
        return json(o("id" to id, "likes" to v.getLong("likes"), "dislikes" to v.getLong("dislikes"), "viewCount" to v.getLong("views")))
    }

    // A small picture in a colour of its own per video.
    private fun jpeg(d: JSONObject, id: String?): Reply? {
        d.video(id) ?: return null
        // Every thumbnail is this same 160x90 picture whatever file name the URL asks for, unlike
        // i.ytimg.com, where names such as default.jpg and hqdefault.jpg give different sizes.
        val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val c = id.hashCode() and 0xFFFFFF
        for (y in 0 until 90) for (x in 0 until 160) img.setRGB(x, y, if (x in 60..99 && y in 30..59) 0xFFFFFF else c)
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray(), "image/jpeg")
    }

    // The same bytes for the same video and itag, as long as the data says, behind a real ftyp box
    // so they start like the mp4/m4a they stand for.
    private fun media(d: JSONObject, id: String?, itag: String?): Reply? {
        val size = d.video(id)?.optJSONObject("streams")?.optInt(itag ?: return null) ?: 0
        if (size <= 0) return null
        val audio = d.getJSONObject("itags").getJSONObject(itag).has("audioSampleRate")
        // Past the ftyp box the bytes are random, so no player can decode them. The whole file is
        // always sent, and a range asked for as a header or as a range query value is not served
        // in parts as googlevideo.com serves it.
        val all = ByteArray(size).also { Random("$id/$itag".hashCode().toLong()).nextBytes(it) }
        ("\u0000\u0000\u0000\u0018ftyp" + (if (audio) "M4A " else "mp42") + "\u0000\u0000\u0000\u0000isommp42")
            .toByteArray(Charsets.ISO_8859_1).copyInto(all)
        return Reply(200, all, if (audio) "audio/mp4" else "video/mp4")
    }

    private fun youtube(d: JSONObject, path: String, seg: List<String>, q: Map<String, String>, body: JSONObject?): Reply? = when {
        path == "/youtubei/v1/player" && body != null -> player(d, body.optString("videoId"))
        path == "/youtubei/v1/browse" && body != null -> playlist(d, body.optString("browseId").removePrefix("VL"))
        path == "/feeds/videos.xml" -> feed(d, q["channel_id"])
        seg.firstOrNull()?.startsWith("@") == true -> d.getJSONObject("channels").let { cs ->
            channelPage(d, cs.keys().asSequence().find { cs.getJSONObject(it).getString("handle").equals(seg[0].drop(1), true) }) }
        seg.size >= 2 && seg[0] == "channel" -> channelPage(d, seg[1])
        else -> null
    }

    private fun player(d: JSONObject, id: String): Reply {
        val v = d.video(id) ?: return json(o("playabilityStatus" to o("status" to "ERROR", "reason" to "Video unavailable")))
        val formats = JSONArray(); val adaptive = JSONArray(); val st = v.getJSONObject("streams")
        for (itag in st.keys()) {
            val f = JSONObject(d.getJSONObject("itags").getJSONObject(itag).toString()).put("itag", itag.toInt())
                .put("url", "https://rr1---sn-standin.googlevideo.com/videoplayback?id=$id&itag=$itag").put("contentLength", "${st.getInt(itag)}")
            (if (f.has("audioSampleRate")) adaptive else formats).put(f)
        }
        return json(o("playabilityStatus" to o("status" to "OK"),
            "videoDetails" to o("videoId" to id, "title" to v.getString("title"), "author" to d.channel(v.getString("channel"))!!.getString("name"),
                "lengthSeconds" to "${v.getInt("seconds")}"),
            "streamingData" to o("formats" to formats, "adaptiveFormats" to adaptive)))
    }

    // Nested the way YouTube nests a playlist page: tabs > section list > item section > video list.
    private fun playlist(d: JSONObject, list: String): Reply? {
        val p = d.getJSONObject("playlists").optJSONObject(list) ?: return null
        val ids = p.getJSONArray("videos"); val items = JSONArray()
        for (i in 0 until ids.length()) {
            val id = ids.getString(i); val v = d.video(id) ?: continue
            items.put(o("playlistVideoRenderer" to o("videoId" to id, "title" to o("runs" to a(o("text" to v.getString("title")))))))
        }
        val videos = o("playlistVideoListRenderer" to o("contents" to items))
        val tab = o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to
            a(o("itemSectionRenderer" to o("contents" to a(videos))))))))
        return json(o("metadata" to o("playlistMetadataRenderer" to o("title" to p.getString("title"))),
            "contents" to o("twoColumnBrowseResultsRenderer" to o("tabs" to a(tab)))))
    }

    // The channel's Atom feed, newest first; published is now (this JVM's clock, which the app reads
    // too) minus the video's age.
    private fun feed(d: JSONObject, ch: String?): Reply? {
        val c = d.channel(ch) ?: return null
        val name = esc(c.getString("name")); val now = System.currentTimeMillis()
        val vs = d.getJSONObject("videos")
        // Every video of the channel is listed, while YouTube's feed holds only the latest 15.
        val entries = vs.keys().asSequence().filter { vs.getJSONObject(it).getString("channel") == ch }
            .sortedBy { vs.getJSONObject(it).getDouble("ageHours") }.joinToString("") { id ->
                val v = vs.getJSONObject(id); val t = iso(now - (v.getDouble("ageHours") * 3_600_000).toLong())
                "<entry><yt:videoId>$id</yt:videoId><yt:channelId>$ch</yt:channelId><title>${esc(v.getString("title"))}</title>" +
                "<author><name>$name</name></author><published>$t</published><media:group>" +
                "<media:thumbnail url=\"https://i4.ytimg.com/vi/$id/hqdefault.jpg\"/></media:group></entry>\n"
            }
        return text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" " +
            "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n" +
            "<yt:channelId>$ch</yt:channelId><title>$name</title>\n$entries</feed>\n", "text/xml; charset=UTF-8")
    }

    private fun iso(ms: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC))

    private fun channelPage(d: JSONObject, id: String?): Reply? {
        val c = d.channel(id) ?: return null
        val meta = o("title" to c.getString("name"), "externalId" to id)
        return text("<!DOCTYPE html><html><head><title>${esc(c.getString("name"))} - YouTube</title>" +
            "<link rel=\"canonical\" href=\"https://www.youtube.com/channel/$id\"></head><body><script>var ytInitialData = " +
            "${o("metadata" to o("channelMetadataRenderer" to meta))};</script></body></html>", "text/html; charset=utf-8")
    }

    // raw.githubusercontent.com: the repo's update description (with its APK link) or its filter list, as stored.
    private fun raw(r: JSONObject?, repo: String, file: String): Reply? = when {
        r == null -> null
        file == "update.json" -> json(JSONObject(r.getJSONObject("update").toString())
            .put("apk", r.asset().let { (tag, apk) -> "https://github.com/$repo/releases/download/$tag/$apk" }))
        file == "filters.json" -> text(r.get("filters").toString(), "text/plain; charset=utf-8")
        else -> null
    }
}
