package com.calmelix.app

import org.json.JSONArray
import org.json.JSONObject

object Filters {

    // ── Built-ins: ad/tracker hosts, blocked together with their subdomains ──
    private val BASE_HOSTS = listOf(
        "doubleclick.net", "googleadservices.com", "googlesyndication.com",
        "google-analytics.com", "adservice.google.com", "imasdk.googleapis.com",
        "ad.youtube.com", "ads.youtube.com", "googletagservices.com",
        "googletagmanager.com"
    )

    // ── Built-ins: youtube.com ad and tracking endpoints, matched by path prefix ──
    private val BASE_PATHS = listOf(
        "/pagead/",
        "/api/stats/ads",
        "/ptracking",
        "/get_midroll_info",
        "/youtubei/v1/player/ad_break",
        "/pcs/activeview",
        "/generate_204"
    )

    // ── Incognito-only: these report watch progress and history, and are
    //    blocked only while the "incognito" preference is on. ──
    private val INCOGNITO_PATHS = listOf(
        "/api/stats/watchtime",
        "/api/stats/playback",
        "/youtubei/v1/history"
    )

    // In-memory lists used by matching; built-ins plus any stored remote filters.
    @Volatile var hosts: List<String> = BASE_HOSTS
        private set
    @Volatile var paths: List<String> = BASE_PATHS
        private set
    @Volatile var css: List<String> = emptyList()
        private set
    @Volatile var skip: List<String> = emptyList()
        private set
    @Volatile var remoteVersion: Int = 0
        private set

    /**
     * A blank or missing stored filter set leaves the current lists untouched, so the built-ins
     * stay in force.
     */
    fun load() {
        val j = Prefs.sp.getString("filters_json", "") ?: ""
        if (j.isBlank()) return
        try {
            val o = JSONObject(j)
            // Built-ins always come first and cannot be removed by a remote set; remote entries
            // are appended and duplicates dropped.
            hosts = (BASE_HOSTS + o.loadList("hosts")).distinct()
            paths = (BASE_PATHS + o.loadList("paths")).distinct()
            css = o.loadList("css")
            skip = o.loadList("skip")
            // If parsing throws, fields already assigned keep their new values and the rest keep
            // their previous ones.
            remoteVersion = o.optInt("version", 0)
        } catch (_: Exception) {
        }
    }

    private fun JSONObject.loadList(key: String): List<String> {
        val a: JSONArray = optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }

    /**
     * Passes only if the JSON parses and has at least one of hosts, paths or css; a set with only
     * skip or version is rejected.
     */
    fun validate(txt: String): Boolean {
        return try {
            val o = JSONObject(txt)
            o.has("hosts") || o.has("paths") || o.has("css")
        } catch (_: Exception) {
            false
        }
    }

    // ── Blocks any listed ad host (or its subdomain); on youtube.com also the
    //    listed ad paths, plus the incognito paths when incognito is on. ──
    fun blocked(host: String, path: String): Boolean {
        for (h in hosts) {
            // The leading dot keeps "x.doubleclick.net" matching "doubleclick.net" while
            // "notdoubleclick.net" does not.
            if (host == h || host.endsWith(".$h")) return true
        }
        // Path rules apply only to hosts containing "youtube.com"; other hosts pass unless listed
        // above.
        if (!host.contains("youtube.com")) return false
        for (p in paths) if (path.startsWith(p)) return true
        // Read on every call, so toggling incognito takes effect without reloading the filters.
        if (Prefs.b("incognito")) {
            for (p in INCOGNITO_PATHS) if (path.startsWith(p)) return true
        }
        return false
    }
}
