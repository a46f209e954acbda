package com.calmelix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference

import org.json.JSONArray

class MainActivity : Activity() {

    internal val ui = Handler(Looper.getMainLooper())
    internal lateinit var webView: WebView
    internal var mini: WebView? = null

    fun showUpdateBadge() {
        val info = Updater.pending() ?: return
        // Only one pill can show at a time, and none is shown while finishing, in
        // picture-in-picture, or while the splash is up.
        if (updPill != null || isFinishing || inPip || splash != null) return
        val d = resources.displayMetrics.density
        val pill = TextView(this).apply {
            text = "⬆  Notun version ${info.name} — Update"
            textSize = 13.5f
            setTextColor(Color.parseColor("#04121C"))
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding((18 * d).toInt(), (10 * d).toInt(), (18 * d).toInt(), (10 * d).toInt())
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#7DD3FC"), Color.parseColor("#38BDF8"), Color.parseColor("#34D399"))
            ).apply { cornerRadius = 30 * d }
            elevation = 24f
            setOnClickListener { hidePill(); updateSheet() }
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL
        )
        lp.topMargin = (64 * d).toInt()
        root.addView(pill, lp)
        // The pill starts 120 dp above its final spot and slides down over 350 ms.
        pill.translationY = -120 * d
        pill.animate().translationY(0f).setDuration(350).start()
        updPill = pill
        ui.postDelayed({ hidePill() }, 9000)
    }

    private fun hidePill() {
        val pill = updPill ?: return
        // updPill is cleared before the animation starts, so a second call, such as the 9 s timer
        // after a tap, returns early.
        updPill = null
        // The view is removed only when the slide-out ends. Failures during removal are ignored.
        pill.animate().translationY(-140 * resources.displayMetrics.density).setDuration(250)
            .withEndAction { try { root.removeView(pill) } catch (_: Exception) {} }.start()
    }

    fun updateSheet() {
        val u = Updater.pending()
        if (u == null) {
            toast("Update khuja hocche…")
            // With nothing pending, a check runs first. The sheet reopens only if the check left
            // an update pending, so a failed check just shows its message.
            Updater.checkApp(this, false) { msg ->
                ui.post {
                    toast(msg)
                    if (Updater.pending() != null) updateSheet()
                }
            }
            return
        }
        val sh = Sheet(this)
            .hero("Notun version", "CalmeLix ${u.name}", "Ekhon ache 7.4")
        if (u.notes.isNotBlank()) {
            sh.section("Ki notun")
            // At most 6 non-blank note lines are shown, each with one leading '-' removed.
            u.notes.split("\n").filter { it.isNotBlank() }.take(6).forEach {
                sh.benefit("✦", it.trim().removePrefix("-").trim(), "")
            }
        }
        sh.button("⬆  Ekhon update korun", true) { runUpdate(u) }
        sh.button("Website theke namano", false) { openSite() }
        sh.footer("Update-e apnar setting, download, history shob thakbe")
        sh.show()
    }

    private fun runUpdate(u: Updater.Info) {
        val pd = AlertDialog.Builder(this)
            .setTitle("CalmeLix ${u.name}")
            .setMessage("Download hocche…")
            .setCancelable(false)
            .create()
        try { pd.show() } catch (_: Exception) {}
        SelfUpdate.start(this, u, { pd.setMessage(it) }, { url ->
            runOnUiThread {
                pd.dismiss()
                Updater.openInstaller(this, url)
                // Once the installer opens, the stored update record and the pill reference are
                // cleared.
                Prefs.setStr("app_update_json", "")
                updPill = null
            }
        })
    }

    private fun openSite() {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/calmelix"))) } catch (_: Exception) {}
    }

    private fun accountName(): String? {
        // SAPISID ba LOGIN_INFO cookie thakle login kora dhora hoy
        val cm = try { CookieManager.getInstance().getCookie("https://m.youtube.com") } catch (_: Exception) { null }
        // Login is detected by a substring match for SAPISID or LOGIN_INFO in the m.youtube.com
        // cookies. A blank or missing acct_name falls back to a generic label.
        if (cm == null || (!cm.contains("SAPISID") && !cm.contains("LOGIN_INFO"))) return null
        return Prefs.sp.getString("acct_name", null)?.takeIf { it.isNotBlank() } ?: "Login kora"
    }

    fun startLogin() {
        // The stash is dropped and the mini player closed before the main WebView navigates to the
        // login page.
        dropStash()
        if (mini != null) closeMini()
        webView.loadUrl(LOGIN_URL)
        toast("Google account-e ekbar login korun. Phone-e Google Password Manager thakle password nijei boshe jabe.")
    }

    private fun accountSheet() {
        val name = accountName()
        val sh = Sheet(this).header(
            "Google account",
            if (name != null) "Login kora ache: $name" else "Login korle subscription, like, history sync hobe"
        )
        if (name == null) {
            sh.row("🔑", "Google diye login korun") { startLogin() }
        } else {
            sh.row("🔄", "Onno account-e switch") { webView.loadUrl("https://m.youtube.com/select_site") }
            sh.row("➕", "Notun account add korun") {
                // The continue URL is encoded so its ':' and '/' stay inside the query value.
                webView.loadUrl("https://accounts.google.com/AddSession?service=youtube&continue=" +
                        Uri.encode("https://m.youtube.com/"))
            }
            sh.row("🚪", "Logout") {
                // Cookie removal runs asynchronously. The flush and the UI follow-up run from its
                // callback, and the UI work is posted to the main looper.
                CookieManager.getInstance().removeAllCookies {
                    CookieManager.getInstance().flush()
                    ui.post { Prefs.sp.edit().remove("acct_name").apply(); webView.loadUrl("https://m.youtube.com/"); toast("Logout hoyeche") }
                }
            }
        }
        sh.footer("Password shudhu Google-er nijer page-e dewa hoy. CalmeLix password dekhe na ba rakhe na.")
        sh.show()
    }

    private fun openLocal(page: String) {
        startActivity(Intent(this, LocalActivity::class.java).putExtra("page", page))
    }

    @Volatile private var videoId = ""
    @Volatile private var title = ""

    // Video save/queue — page theke title + channel niye save kore
    private fun saveCurrent(action: Int) {
        // With no known video id there is nothing to save, so the whole function returns here.
        val id = videoId.ifEmpty { return }
        webView.evaluateJavascript(
            "JSON.stringify([document.title, (document.querySelector('.slim-owner-channel-name')||{}).textContent||''])"
        ) { res ->
            var t = title; var ch = ""
            try {
                // The script's result comes back JSON-encoded, so it is a JSON string that holds
                // the array text. Wrapping it in [ ] lets JSONArray read that string, and the
                // second JSONArray parses the array inside. If either step fails, t keeps the last
                // known title and ch stays empty.
                val a = JSONArray("[$res]").getString(0).let { JSONArray(it) }
                t = a.getString(0).removeSuffix(" - YouTube")
                ch = a.getString(1).trim()
            } catch (_: Exception) {}
            saveVideo(action, id, t, ch)
        }
    }

    private fun saveVideo(action: Int, id: String, t: String, ch: String) {
        when (action) {
            // Playlist index 0 serves as Watch later. addToPlaylist returns false when the video
            // is already there.
            500 -> toast(if (Prefs.addToPlaylist(0, id, t, ch)) "Watch later-e rakha holo" else "Already Watch later-e ache")
            501 -> pickPlaylist(id, t, ch)
            502 -> { Prefs.enqueue(id, t, ch, front = true); applyCfg(); toast("Ei video-r pore cholbe") }
            // The count is read after enqueueing, so it includes the new video.
            503 -> { Prefs.enqueue(id, t, ch, front = false); applyCfg(); toast("Queue-te add holo (${Prefs.queue().length()} ta)") }
        }
    }

    private fun pickPlaylist(id: String, t: String, ch: String) {
        val pls = Prefs.playlists()
        val names = (0 until pls.length()).map { pls.getJSONObject(it).optString("name") }
        val opts = names + "➕ Notun playlist"
        AlertDialog.Builder(this).setTitle("Kon playlist-e?")
            .setItems(opts.toTypedArray()) { _, i ->
                if (i < pls.length()) {
                    toast(if (Prefs.addToPlaylist(i, id, t, ch)) "${opts[i]}-e add holo" else "Already ${opts[i]}-e ache")
                } else {
                    val et = EditText(this).apply { hint = "Playlist-er naam"; setSingleLine() }
                    AlertDialog.Builder(this).setTitle("Notun playlist").setView(et)
                        .setPositiveButton("Banao") { _, _ ->
                            val n = et.text.toString().trim()
                            // Blank names are ignored. The video goes into the index returned by
                            // createPlaylist.
                            if (n.isNotEmpty()) { val idx = Prefs.createPlaylist(n); Prefs.addToPlaylist(idx, id, t, ch); toast("\"$n\" playlist-e add holo") }
                        }.setNegativeButton("Bad din", null).showSafe()
                }
            }.setNegativeButton("Bad din", null).showSafe()
    }

    private fun playNextInQueue(): Boolean {
        // An empty queue shows a toast and returns false.
        val next = Prefs.popQueue() ?: return false.also { toast("Queue khali") }
        playUrl("https://m.youtube.com/watch?v=${next.optString("id")}")
        val left = Prefs.queue().length()
        toast("Queue: ${next.optString("title").take(40)}" + if (left > 0) " ($left ta baki)" else "")
        ui.postDelayed({ applyCfg() }, 1500)
        return true
    }

    private fun itemMenu(id: String, t: String, ch: String) {
        AlertDialog.Builder(this).setTitle(t.ifEmpty { "Video" })
            .setItems(arrayOf(
                "⏭ Er pore cholbe (play next)",
                "📋 Queue-r shesh-e add koro",
                "🕒 Watch later-e rakho",
                "📂 Playlist-e add koro",
                "⬇ Download"
            )) { _, i ->
                when (i) {
                    0 -> saveVideo(502, id, t, ch)
                    1 -> saveVideo(503, id, t, ch)
                    2 -> saveVideo(500, id, t, ch)
                    3 -> pickPlaylist(id, t, ch)
                    4 -> downloadVideo(id)
                }
            }.showSafe()
    }

    private val handsFree: HandsFree by lazy { HandsFree(this) }
    private var micState: HandsFree.State? = null
    private var mic: TextView? = null

    // mic button-er look
    internal fun micLook(st: HandsFree.State) {
        // The state is stored even when no mic view exists yet.
        micState = st
        val m = mic ?: return
        val d = resources.displayMetrics.density
        val (bg, ic) = when (st) {
            // Backgrounds are ARGB, where the E6 alpha is 230 of 255. Strokes are opaque RGB.
            HandsFree.State.OFF        -> "#E6111827" to "#8B5CF6"
            HandsFree.State.LISTENING  -> "#E6064E3B" to "#10B981"
            HandsFree.State.HEARING    -> "#E610B981" to "#A7F3D0"
            HandsFree.State.UNAVAILABLE -> "#E63F1D1D" to "#EF4444"
        }
        m.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor(bg)); setStroke((2 * d).toInt(), Color.parseColor(ic)) }
        m.alpha = 1f
    }

    /**
     * Hands-free runs only when enabled, unlocked, not in picture-in-picture, and with microphone
     * permission granted.
     */
    private fun handsFreeShouldRun(): Boolean =
        Prefs.b("handsfree") && !locked && !inPip &&
        checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun syncHandsFree() {
        // Calls made before the WebView is set up do nothing.
        if (!::webView.isInitialized) return
        if (handsFreeShouldRun()) handsFree.start() else handsFree.stop()
    }

    companion object {
        private var instance: WeakReference<MainActivity>? = null
    }
}
