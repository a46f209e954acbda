/*
 * Wraps one private SharedPreferences file as the app's settings store and keeps several lists in
 * it as JSON-array strings: subscriptions, a downloads ledger, watch history with resume
 * positions, playlists and a play queue, plus a daily watch-time counter. init must run before any
 * other member, because every accessor reads the lateinit sp. Typed settings go through b, s and
 * set, which fall back to the defaults in BOOLS and STRS and repair values stored with the wrong
 * type. Each list is read whole with arr, changed in memory and written back whole with putArr,
 * mostly inside @Synchronized methods so read-modify-write cycles don't interleave.
 */
package com.calmelix.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Single SharedPreferences store with the app's setting keys and defaults.
 */
object Prefs {
    /**
     * Key for the watch history list; the plain "history" key is a boolean setting.
     */
    private const val HIST = "watch_history"

    /**
     * Reading sp before init has run throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferences
        private set

    fun init(ctx: Context) {
        // Later calls do nothing, so the first context given wins; applicationContext keeps no
        // Activity alive.
        if (::sp.isInitialized) return
        sp = ctx.applicationContext.getSharedPreferences("calmelix", Context.MODE_PRIVATE)
        // One-time migration: "history" held the watch history as a string; move it to
        // "watch_history" and store "history" as a boolean again.
        val old = sp.all["history"]
        // sp.all returns the raw stored type, so only an old string value triggers the move; a
        // boolean here is left alone.
        if (old is String) {
            val ed = sp.edit().remove("history").putBoolean("history", true)
            // An existing watch_history list is kept rather than overwritten by the old string.
            if (!sp.contains(HIST)) ed.putString(HIST, old)
            ed.apply()
        }
        // One-time reset of "handsfree" back to its default.
        if (!sp.getBoolean("hf_reset_65", false)) {
            // The flag makes this run once; with "handsfree" removed, b() returns its BOOLS
            // default, false.
            sp.edit().remove("handsfree").putBoolean("hf_reset_65", true).apply()
        }
    }

    /** name -> default */
    val BOOLS: LinkedHashMap<String, Boolean> = linkedMapOf(
        "hide_shorts" to true,
        "sponsorblock" to true,
        "auto_pip" to true,
        "dislike" to true,
        "dearrow" to false,
        "hide_comments" to false,
        "hide_related" to false,
        "hide_home" to false,
        "amoled" to true,
        "force_dark" to true,
        "gestures" to true,
        "incognito" to false,
        "app_lock" to false,
        "tablet_grid" to true,
        "auto_update" to true,
        "filter_update" to true,
        "resume" to true,
        "new_video_notif" to true,
        "bg_low_quality" to true,
        "audio_only" to false,
        "restricted" to false,
        "history" to true,
        "mini_player" to true,
        "keep_home" to true,
        "prayer_pause" to true,
        "prayer_notify" to true,
        "dl_wifi_only" to false,
        "clip_open" to true,
        "mic_button" to true,
        "handsfree" to false,
        "voice_no_wake" to false
    )

    /**
     * String settings and their defaults; numbers such as speed and daily_limit are stored as
     * strings too.
     */
    val STRS: LinkedHashMap<String, String> = linkedMapOf(
        "quality_wifi" to "hd1080",
        "quality_data" to "medium",
        "speed" to "1",
        "daily_limit" to "0",
        "block_channels" to "",
        "block_keywords" to "",
        "update_repo" to "",
        "mp3_kbps" to "192",
        "mode" to "general",
        "islamic_allow" to "",
        "prayer_city" to "Dhaka",
        "voice_lang" to "bn-BD"
    )

    /**
     * Keys missing from BOOLS default to false. getBoolean throws ClassCastException when the key
     * holds another type; then a stored "true"/"false" string is converted, anything else (say
     * "yes" or an Int) falls back to the default, and the fixed value is written back.
     */
    fun b(k: String): Boolean = try {
        sp.getBoolean(k, BOOLS[k] ?: false)
    } catch (e: ClassCastException) {
        // Value stored as a string ("true"/"false") — coerce, rewrite, recover.
        val raw = sp.all[k]
        val v = if (raw is String && (raw == "true" || raw == "false")) raw == "true"
                else BOOLS[k] ?: false
        sp.edit().remove(k).putBoolean(k, v).apply()
        v
    }

    /**
     * getString can return null, hence the trailing ?: "". If the key holds another type, its
     * toString() is used and rewritten, e.g. an Int 5 becomes "5".
     */
    fun s(k: String): String = try {
        sp.getString(k, STRS[k] ?: "") ?: ""
    } catch (e: ClassCastException) {
        // Value stored with another type — coerce to string, rewrite, recover.
        val v = sp.all[k]?.toString() ?: STRS[k] ?: ""
        sp.edit().remove(k).putString(k, v).apply()
        v
    }

    /**
     * Splits on newlines and commas alike and drops blanks: "a, b\n\nc" gives [a, b, c].
     */
    fun lines(k: String): List<String> =
        s(k).split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }

    fun set(k: String, v: String) {
        val e = sp.edit()
        // Keys in BOOLS are stored as booleans and only the exact text "true" is true ("1" or
        // "TRUE" give false); all other keys, known or not, are stored as strings.
        if (BOOLS.containsKey(k)) e.putBoolean(k, v == "true") else e.putString(k, v)
        e.apply()
    }

    fun settingsJson(): JSONObject {
        val o = JSONObject()
        for (k in BOOLS.keys) o.put(k, b(k))
        for (k in STRS.keys) o.put(k, s(k))
        // Integer division drops partial minutes: 119 seconds reports 1.
        o.put("watched_today_min", watchedToday() / 60)
        return o
    }

    // --- subscriptions ---
    private fun arr(k: String): JSONArray =
        try { JSONArray(sp.getString(k, "[]")) } catch (e: Exception) { JSONArray() }

    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    private fun putArr(k: String, a: JSONArray) { sp.edit().putString(k, a.toString()).apply() }

    @Synchronized fun subs(): JSONArray = arr("subs")
    @Synchronized fun saveSubs(a: JSONArray) = putArr("subs", a)

    /**
     * Returns false when an entry with the same exact url exists; nothing is saved then.
     */
    @Synchronized fun addSub(name: String, url: String): Boolean {
        val a = subs()
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("url") == url) return false
        val o = JSONObject().put("name", name).put("url", url)
        // The id is "" when the URL has no /channel/ segment.
        channelIdFromUrl(url)?.let { o.put("id", it) } ?: o.put("id", "")
        a.put(o); saveSubs(a); return true
    }

    @Synchronized fun removeSub(i: Int) {
        val a = subs(); if (i in 0 until a.length()) { a.remove(i); saveSubs(a) }
    }

    fun channelIdFromUrl(url: String): String? {
        // Not anchored, so it matches "/channel/UC" followed by 22 word characters or hyphens
        // anywhere in the URL; other URL forms give null.
        val m = Regex("/channel/(UC[\\w-]{22})").find(url)
        return m?.groupValues?.get(1)
    }

    // --- downloads ledger ---
    @Synchronized fun downloads(): JSONArray = arr("downloads")

    /**
     * Puts the new entry first and keeps at most 499 older ones, so the ledger holds at most 500
     * entries, oldest dropped.
     */
    @Synchronized fun addDownload(title: String, uri: String, mime: String, name: String, size: Long) {
        val a = downloads(); val n = JSONArray()
        n.put(JSONObject().put("title", title).put("uri", uri).put("mime", mime).put("name", name)
            .put("size", size).put("date", System.currentTimeMillis()))
        for (i in 0 until min(a.length(), 499)) n.put(a.get(i))
        putArr("downloads", n)
    }

    @Synchronized fun removeDownload(i: Int) {
        val a = downloads(); if (i in 0 until a.length()) { a.remove(i); putArr("downloads", a) }
    }

    // --- app mode ---
    fun islamic(): Boolean = s("mode") == "islamic"

    // --- watch history ---
    @Synchronized fun history(): JSONArray = arr(HIST)

    /**
     * Moves the video to the front: any entries with this id are taken out, up to 499 others are
     * kept, and the last matching entry is reused, so its saved pos and dur survive a replay.
     */
    @Synchronized fun addHistory(id: String, title: String, channel: String) {
        val a = history(); val n = JSONArray(); var prev: JSONObject? = null
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            if (o.optString("id") == id) prev = o else if (n.length() < 499) n.put(o)
        }
        // An empty title or channel keeps the earlier value; a new entry with no title uses the
        // id.
        val e = (prev ?: JSONObject()).put("id", id)
            .put("title", title.ifEmpty { prev?.optString("title") ?: id })
            .put("channel", channel.ifEmpty { prev?.optString("channel") ?: "" })
            .put("at", System.currentTimeMillis())
        putArr(HIST, JSONArray().put(e).apply {
            for (i in 0 until n.length()) put(n.get(i))
        })
    }

    // --- resume positions (written to history at most every 15 s) ---
    private val posCache = HashMap<String, Pair<Double, Double>>()
    /**
     * Starts at 0, so the first histPos call flushes immediately.
     */
    private var posFlushAt = 0L
    /**
     * Positions are cached on every call but written at most once per 15000 ms; newer ones stay in
     * memory until a later histPos passes the window or flushPos is called.
     */
    @Synchronized fun histPos(id: String, pos: Double, dur: Double) {
        posCache[id] = Pair(pos, dur)
        if (System.currentTimeMillis() - posFlushAt < 15000) return
        posFlushAt = System.currentTimeMillis()
        flushPos()
    }
    @Synchronized fun flushPos() {
        if (posCache.isEmpty()) return
        val a = history()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            // Only videos already in history get positions; cached ids without an entry are
            // dropped by the clear below.
            val p = posCache[o.optString("id")] ?: continue
            o.put("pos", p.first).put("dur", p.second)
        }
        posCache.clear(); putArr(HIST, a)
    }
    @Synchronized fun removeHistory(i: Int) {
        val a = history(); if (i in 0 until a.length()) { a.remove(i); putArr(HIST, a) }
    }
    @Synchronized fun clearHistory() { putArr(HIST, JSONArray()) }

    // --- playlists ---
    @Synchronized fun playlists(): JSONArray {
        // Every read guarantees "Watch later" at index 0; if missing, a new one is prepended and
        // saved, shifting other indexes by one.
        val a = arr("playlists")
        // seed the always-present "Watch later" list at index 0
        if (a.length() == 0 || a.getJSONObject(0).optString("name") != "Watch later") {
            val n = JSONArray().put(JSONObject().put("name", "Watch later").put("items", JSONArray()))
            for (i in 0 until a.length()) n.put(a.get(i))
            putArr("playlists", n); return n
        }
        return a
    }
    @Synchronized fun savePlaylists(a: JSONArray) = putArr("playlists", a)
    /**
     * Names match case-insensitively: creating "Music" when "music" sits at index 2 returns 2
     * without adding.
     */
    @Synchronized fun createPlaylist(name: String): Int {
        val a = playlists()
        for (i in 0 until a.length())
            if (a.getJSONObject(i).optString("name").equals(name, true)) return i
        a.put(JSONObject().put("name", name).put("items", JSONArray())); savePlaylists(a)
        return a.length() - 1
    }
    /**
     * Returns false for a bad playlist index or an id already in the list.
     */
    @Synchronized fun addToPlaylist(p: Int, id: String, title: String, channel: String): Boolean {
        val a = playlists(); if (p !in 0 until a.length()) return false
        val items = a.getJSONObject(p).getJSONArray("items")
        for (i in 0 until items.length()) if (items.getJSONObject(i).optString("id") == id) return false
        items.put(JSONObject().put("id", id).put("title", title).put("channel", channel))
        savePlaylists(a); return true
    }
    @Synchronized fun removeFromPlaylist(p: Int, i: Int) {
        val a = playlists(); if (p !in 0 until a.length()) return
        val items = a.getJSONObject(p).getJSONArray("items")
        if (i in 0 until items.length()) { items.remove(i); savePlaylists(a) }
    }
    @Synchronized fun deletePlaylist(p: Int) {
        // The range starts at 1, so "Watch later" at index 0 cannot be deleted.
        val a = playlists(); if (p in 1 until a.length()) { a.remove(p); savePlaylists(a) }
    }

    // --- play queue ---
    @Synchronized fun queue(): JSONArray = arr("queue")
    @Synchronized fun saveQueue(a: JSONArray) = putArr("queue", a)
    /**
     * Any existing entry with this id is dropped first, so it appears once: from [A, B],
     * enqueue(B, next = true) gives [B, A], and enqueue(A, next = false) gives [B, A].
     */
    @Synchronized fun enqueue(id: String, title: String, channel: String, next: Boolean) {
        val a = queue(); val n = JSONArray()
        val e = JSONObject().put("id", id).put("title", title).put("channel", channel)
        if (next) n.put(e)
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") != id) n.put(a.get(i))
        if (!next) n.put(e)
        saveQueue(n)
    }
    /**
     * Takes the head of the queue and saves the rest; an empty queue returns null.
     */
    @Synchronized fun popQueue(): JSONObject? {
        val a = queue(); if (a.length() == 0) return null
        val o = a.getJSONObject(0); a.remove(0); saveQueue(a); return o
    }

    // --- daily watch limit (counter + snooze; reset when the day changes) ---
    private var pendingSec = 0
    /**
     * Uses the device's local date; Locale.US keeps the digits ASCII.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    /**
     * Each call counts one second. On a new day the stored count and snooze reset to 0 before
     * counting.
     */
    @Synchronized fun addWatchSecond(): Int {
        val t = today()
        if (sp.getString("watch_day", "") != t) {
            sp.edit().putString("watch_day", t).putInt("watch_sec", 0).putInt("limit_snooze", 0).apply()
            pendingSec = 0   // yesterday's unflushed seconds don't count today
        }
        pendingSec += 1
        val total = sp.getInt("watch_sec", 0) + pendingSec
        // With 120 stored, the tenth pending second writes 130; up to 9 unflushed seconds are lost
        // if the process ends.
        if (pendingSec >= 10) {   // batch writes: flush every 10 counted seconds
            sp.edit().putInt("watch_sec", total).apply(); pendingSec = 0
        }
        return total
    }
    fun watchedToday(): Int {
        if (sp.getString("watch_day", "") != today()) return 0
        // Not synchronized; reads pendingSec without the lock.
        return sp.getInt("watch_sec", 0) + pendingSec  // include unflushed seconds
    }
    /**
     * Reset to 0 by addWatchSecond when the day changes.
     */
    fun getLimitSnooze(): Int = sp.getInt("limit_snooze", 0)
    fun setLimitSnooze(v: Int) { sp.edit().putInt("limit_snooze", v).apply() }

    // --- backup / restore ---
    fun exportAll(): String {
        val o = JSONObject()
        o.put("app", "CalmeLix").put("version", 3)
        // watched_today_min is a live counter, not a setting, so it is left out of the backup.
        val s = settingsJson(); s.remove("watched_today_min"); o.put("settings", s)
        o.put("subs", subs()); o.put("downloads", downloads()); o.put("history", history())
        // playlists() may seed and save "Watch later" first; the queue and the watch counter are
        // not exported.
        o.put("playlists", playlists())
        return o.toString(2)
    }

    fun importAll(txt: String) {
        // Malformed text throws JSONException before anything is written.
        val o = JSONObject(txt)
        // Accepts backups tagged with either of two app names; any other value is rejected.
        if (o.optString("app") !in listOf("CalmeLix", "YTClean"))
            throw IllegalArgumentException("Eta CalmeLix-er backup file na")
        val s = o.optJSONObject("settings") ?: JSONObject()
        val keys = s.keys()
        // Only known setting keys are applied, each through set, so booleans come back from their
        // toString() text "true"/"false".
        while (keys.hasNext()) { val k = keys.next(); if (BOOLS.containsKey(k) || STRS.containsKey(k)) set(k, s.get(k).toString()) }
        // Each list present replaces the stored one whole, with no merge and no check of entry
        // contents; absent lists are left unchanged.
        o.optJSONArray("subs")?.let { saveSubs(it) }
        o.optJSONArray("downloads")?.let { putArr("downloads", it) }
        o.optJSONArray("history")?.let { putArr(HIST, it) }
        o.optJSONArray("playlists")?.let { putArr("playlists", it) }
    }
}
