package com.calmelix.app

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    internal lateinit var webView: WebView
    internal val ui = Handler(Looper.getMainLooper())

    internal var mini: WebView? = null
    private lateinit var script: String
    private lateinit var pruneJs: String
    private var loop = false
    private var sleepEnd = false
    private var bgLow = false
    private var inPip = false
    private var autoPlayUntil = 0L
    private lateinit var root: FrameLayout
    private lateinit var fab: ImageButton

    /** Rewrite the youtube.com PREF cookie to match the settings; returns whether it changed. */
    private fun applyPrefCookie(): Boolean {
        val cm = CookieManager.getInstance()
        val url = "https://m.youtube.com"
        val list = cm.getCookie(url) ?: ""
        // Current PREF value, split into its fields below.
        val oldNv = Regex("(?:^|;\\s*)PREF=([^;]*)").find(list)?.groupValues?.get(1) ?: ""

        // Keep the existing fields and only overlay the ones the settings manage;
        // an existing f6 is never overwritten.
        val fields = LinkedHashMap<String, String>()
        for (kv in oldNv.split('&')) {
            if ('=' in kv) fields[kv.substringBefore('=')] = kv.substringAfter('=')
        }
        // The change check compares parsed fields, not the raw cookie text, so spacing or pieces
        // without '=' never cause a rewrite on their own.
        val originalNv = fields.toString()
        // f6 is only added when absent, and turning force_dark off never removes it.
        if (Prefs.b("force_dark") && "f6" !in fields) fields["f6"] = "400"
        // An f2 is removed only when it holds exactly the value set here, so any other f2 value
        // survives with both settings off.
        if (Prefs.b("restricted") || Prefs.islamic()) fields["f2"] = "8000000"
        else if (fields["f2"] == "8000000") fields.remove("f2")

        // Nothing is written or flushed when the managed fields already match.
        if (fields.toString() == originalNv) return false
        val nv = fields.entries.joinToString("&") { "${it.key}=${it.value}" }
        val dom = "domain=.youtube.com"
        // 31536000 seconds is 365 days.
        val opts = "path=/; max-age=31536000; secure"

        // The domain attribute makes the cookie apply to every youtube.com subdomain, including
        // the m.youtube.com read above.
        cm.setCookie("https://.youtube.com", "PREF=$nv; $dom; $opts")
        cm.flush()
        return true
    }

    /** Whether the active network is metered; picks the data or Wi-Fi quality setting. */
    private var metered = false

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        // If the query fails, the network counts as unmetered, so the Wi-Fi quality setting
        // applies.
        metered = try { cm.isActiveNetworkMetered } catch (_: Exception) { false }
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                    // Metered means the network lacks NOT_METERED.
                    val m = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    if (m != metered) {
                        metered = m
                        // The callback runs off the main thread, and WebView calls must run on it,
                        // so the re-apply is posted to ui.
                        ui.post { applyCfg() }
                    }
                }
            })
        } catch (_: Exception) { }
    }

    /** The config script used both by inject and by applyCfg. */
    private fun cfgJs(): String {
        val c = JSONObject()
        c.put("shorts", Prefs.b("hide_shorts"))
        c.put("twoPane", Prefs.b("keep_home"))
        c.put("sb", Prefs.b("sponsorblock"))
        c.put("dislike", Prefs.b("dislike"))
        c.put("dearrow", Prefs.b("dearrow"))
        c.put("hideComments", Prefs.b("hide_comments"))
        c.put("hideRelated", Prefs.b("hide_related"))
        c.put("hideHome", Prefs.b("hide_home"))
        c.put("amoled", Prefs.b("amoled"))
        c.put("grid", Prefs.b("tablet_grid"))
        c.put("gestures", Prefs.b("gestures"))
        c.put(
            "quality",
            Prefs.s(
                if (metered) "quality_data"
                else "quality_wifi"
            )
        )
        c.put("speed", Prefs.s("speed"))
        c.put("resume", Prefs.b("resume"))
        c.put("incognito", Prefs.b("incognito"))
        c.put(
            "loop",
            loop
        ); c.put(
            "sleepEnd",
            sleepEnd
        )
        c.put(
            "blockCh",
            JSONArray(
                Prefs.lines("block_channels")
            )
        )
        c.put(
            "blockKw",
            JSONArray(
                Prefs.lines("block_keywords")
            )
        )
        c.put("css", JSONArray(Filters.css))
        c.put("skip", JSONArray(Filters.skip))
        c.put("islamic", Prefs.islamic())
        c.put(
            "allowCh",
            JSONArray(
                Prefs.lines("islamic_allow")
            )
        )
        c.put("audioOnly", Prefs.b("audio_only"))
        // Needs both the runtime flag and the user setting.
        c.put("bgLow", bgLow && Prefs.b("bg_low_quality"))
        c.put(
            "history",
            Prefs.b("history")
        )
        c.put(
            "queueLen",
            Prefs.queue().length()
        )
        // Autoplay stays true until the autoPlayUntil timestamp; the default 0 means false.
        c.put(
            "autoPlay",
            System.currentTimeMillis() < autoPlayUntil
        )
        c.put(
            "pip",
            inPip
        )
        // Prayer times for the page, only in Islamic mode.
        if (Prefs.islamic()) try {
            c.put("prayer", Prayer.json())
        } catch (_: Exception) {
        }
        return "window.__ytcCfg=$c;"
    }

    private fun inject(v: WebView) {
        // Prune script, then the config, then the main script.
        v.evaluateJavascript(pruneJs + cfgJs() + script, null)
    }

    /** Settings changed — ask the running page to reload its config and re-apply. */
    internal fun applyCfg() {
        try {
            // The && guard keeps the call harmless on pages where the main script has not defined
            // __ytcApply.
            val js = cfgJs() + "window.__ytcApply&&window.__ytcApply();"
            // A separate try lets the miniplayer still update when the main view throws, for
            // example before webView is set.
            try {
                webView.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
            mini?.evaluateJavascript(js, null)
        } catch (_: Exception) {
        }
    }

    /** The miniplayer if it is open, else the main page. */
    private fun mediaView(): WebView = mini ?: webView

    /** Run a media command in the page returned by mediaView(). */
    fun runCmd(c: String) = ui.post {
        try {
            // A command arriving before webView is set is dropped.
            if (!::webView.isInitialized) return@post
            // quote() turns the command into an escaped JS string literal.
            mediaView().evaluateJavascript(
                "window.__ytcCmd&&window.__ytcCmd(${JSONObject.quote(c)});",
                null
            )
        } catch (_: Exception) { }
    }

    fun toast(s: String) = ui.post { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }

    /**
     * After 3.5 s without a touch, the button fades to 45% opacity over 500 ms.
     */
    private val fadeFab = Runnable { fab.animate().alpha(0.45f).setDuration(500).start() }

    private fun wakeFab() {
        // Cancels any pending fade and any running animation before restoring full opacity.
        ui.removeCallbacks(
            fadeFab
        ); fab.animate().cancel(); fab.alpha = 0.95f
        ui.postDelayed(fadeFab, 3500)
    }

    private fun setupFab() {
        val d = resources.displayMetrics.density
        val sz = (38 * d).toInt()
        fab = ImageButton(this).apply {
            setImageResource(
                R.drawable.ic_menu_dots
            )
            elevation = 10f
            contentDescription = "CalmeLix menu"
            setPadding(0, 0, 0, 0)
        }
        tintFab()
        root.addView(
            fab, FrameLayout.LayoutParams(
                sz, sz, Gravity.TOP or Gravity.START
            ).apply {})
        root.post {
            // Root size is only known after layout, hence root.post; -1 means no saved position.
            val sx = Prefs.sp.getFloat("fab_x", -1f)
            val sy = Prefs.sp.getFloat(
                "fab_y", -1f
            )
            // Saved positions are clamped to the current root size; the defaults are 10 dp from
            // the right and 150 dp from the bottom.
            fab.x = if (sx >= 0) sx.coerceIn(
                0f, (root.width - sz).toFloat()
            ) else root.width - sz - 10 * d
            fab.y = if (sy >= 0) sy.coerceIn(
                0f, (root.height - sz).toFloat()
            ) else root.height - sz - 150 * d
        }
        var dx = 0f; var dy = 0f;
        var sx0 = 0f; var sy0 = 0f;
        var moved = false
        fab.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // dx and dy keep the finger's offset inside the button, so the button doesn't
                    // jump under the finger.
                    wakeFab(); dx = v.x - e.rawX; dy = v.y - e.rawY
                    sx0 = e.rawX; sy0 = e.rawY; moved = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // Movement under 12 dp counts as a tap, and ACTION_UP then opens the menu.
                    if (Math.abs(
                            e.rawX - sx0
                        ) > 12 * d || Math.abs(
                            e.rawY - sy0
                        ) > 12 * d
                    ) moved = true
                    if (moved) {
                        v.x =
                            (e.rawX + dx).coerceIn(
                                0f, (root.width - v.width).toFloat()
                            )
                        v.y = (e.rawY + dy).coerceIn(
                            0f, (root.height - v.height).toFloat()
                        )
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (moved) {
                        // After a drag, the button snaps 6 dp from the nearer side edge; y is
                        // kept.
                        val left = v.x + v.width / 2 < root.width / 2
                        v.x = if (left) 6 * d else root.width - v.width - 6 * d
                        Prefs.sp.edit().putFloat(
                            "fab_x", v.x
                        ).putFloat("fab_y", v.y).apply()
                    } else showMenu(v)
                    wakeFab()
                }
            }
            // All events are consumed, so the tap is handled at ACTION_UP rather than by a click
            // listener.
            true
        }
        wakeFab()
    }

    /** Tint the FAB by mode: incognito, Islamic or default. */
    private fun tintFab() {
        val incog =
            Prefs.b("incognito")
        val colors =
            when {
                // Incognito tinting takes precedence over Islamic mode.
                incog -> intArrayOf(
                    Color.parseColor("#F052525B"),
                    Color.parseColor("#F027272A")
                ) // cool slate
                Prefs.islamic() -> intArrayOf(
                    Color.parseColor(
                        "#F034D399"
                    ),
                    Color.parseColor(
                        "#F034D399"
                    )
                )
                else -> intArrayOf(Color.parseColor("#F07DD3FC"), Color.parseColor("#F010B981"))
            }
        fab.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            colors
        ).apply {
            shape =
                GradientDrawable.OVAL; setStroke(
                            (1.5f * resources.displayMetrics.density).toInt(),
                            Color.parseColor("#66E0F7FF")
                        )
        }
    }

    private fun currentUrl(): String = webView.url ?: ""
}
