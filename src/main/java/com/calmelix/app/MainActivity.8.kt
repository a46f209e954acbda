package com.calmelix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var root: FrameLayout
    lateinit var webView: WebView
    val ui = Handler(Looper.getMainLooper())
    private var customView: View? = null
    private var lastClip: String? = null
    private var prayerFired: String? = null

    private var sleepAt: Long = 0
    private var sleepEnd = false
    private val sleepRunnable = Runnable { sleepNow() }
    /**
     * Reschedules itself only while a sleep deadline is set, so applyCfg refreshes once a minute.
     * It stops on its own once sleepAt returns to 0.
     */
    private val minuteTick = object : Runnable {
        override fun run() {
            if (sleepAt > 0) {
                applyCfg()
                ui.postDelayed(this, 60_000L)
            }
        }
    }
    private var tts: TextToSpeech? = null
    private var locked = false
    private var lockView: View? = null
    private var inPip = false
    private var volLevel = -1f
    private var brightLevel = -1f
    private var limitDialogOpen = false

    /**
     * Marked volatile because it is read on the main thread and may be written from other threads.
     */
    @Volatile
    private var videoId = ""

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On Android 10 and later only the focused app can read the clipboard, so the check runs
        // after focus is gained.
        if (hasFocus && ::webView.isInitialized && !locked) ui.postDelayed({ checkClipboard() }, 400)
    }

    private fun checkClipboard() {
        if (!Prefs.b("clip_open") || inPip) return
        val text = try {
            val cm = getSystemService(ClipboardManager::class.java)
            cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
        } catch (e: Exception) {
            null
        } ?: return
        val link = Regex("""https?://(?:www\.|m\.)?(?:youtube\.com/(?:watch\?v=|shorts/|playlist\?list=)|youtu\.be/)[\w\-?=&%.]+""").find(text)?.value ?: return
        // The last link is also kept in prefs, so the same clipboard content is not offered again
        // after a restart.
        if (link == lastClip || link == Prefs.sp.getString("last_clip", "")) return
        lastClip = link
        Prefs.sp.edit().putString("last_clip", link).apply()
        // Skip the prompt when the copied video is already open
        val current = webView.url ?: ""
        val id = Regex("""(?:v=|youtu\.be/|shorts/)([\w-]{11})""").find(link)?.groupValues?.get(1)
        // The 11-character video id is matched against the current URL.
        if (id != null && current.contains(id)) return
        showSafe(AlertDialog.Builder(this).setTitle("📋 Copy kora video").setMessage("Apni ekta YouTube link copy korechen. Ekhon kholben?\n\n" + link.take(80)).setPositiveButton("Kholo") { _, _ -> webView.loadUrl(toMobileUrl(link)) }.setNegativeButton("Na", null))
    }

    private fun checkPrayer() {
        if (!Prefs.islamic() || !Prefs.b("prayer_pause")) return
        val name = try { Prayer.startingNow() } catch (e: Exception) { null } ?: return
        val today = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date()) + name
        // The key is the eight-digit date followed by the prayer name, so each prayer fires at
        // most once a day. Storing it in prefs keeps a restart from firing it again.
        if (prayerFired == today || Prefs.sp.getString("prayer_fired", "") == today) return
        prayerFired = today
        Prefs.sp.edit().putString("prayer_fired", today).apply()
        runCmd("pause")
        ui.post {
            toast("🕌 $name-er waqt hoyeche. Video thamano holo.")
            try {
                val nm = getSystemService(NotificationManager::class.java)
                if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(NotificationChannel("prayer", "Namaz-er waqt", NotificationManager.IMPORTANCE_HIGH))
                val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "prayer") else @Suppress("DEPRECATION") Notification.Builder(this)
                nm.notify(4040, b.setSmallIcon(R.drawable.ic_notif).setContentTitle("🕌 $name-er waqt hoyeche").setContentText("Video thamano hoyeche. Namaz pore abar dekhun.").setAutoCancel(true).build())
            } catch (e: Exception) {
            }
        }
    }

    private fun lockScreen() {
        if (locked) return
        locked = true
        val dp = resources.displayMetrics.density
        // Consumes every touch above the WebView while playback continues underneath.
        val block = FrameLayout(this).apply { isClickable = true; isFocusable = true; elevation = 30f; setOnTouchListener { _, _ -> true } }
        val hint = TextView(this).apply {
            text = "🔒"
            textSize = 22f
            gravity = Gravity.CENTER
            alpha = 0.55f
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#99000000")) }
            // Only a long press unlocks, so a stray tap cannot.
            setOnLongClickListener { unlockScreen(); true }
            setOnClickListener { toast("Unlock korte 🔒 lomba chap din") }
        }
        val size = (48 * dp).toInt()
        block.addView(hint, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = (40 * dp).toInt() })
        root.addView(block, FrameLayout.LayoutParams(-1, -1))
        lockView = block
        // Buttons and hands-free stay off while locked. unlockScreen restores both.
        setButtons(View.GONE)
        getHandsFree().stop()
        toast("Screen lock: video cholbe, kintu tap kaj korbe na. Unlock: 🔒 lomba chap.")
    }

    private fun unlockScreen() {
        lockView?.let { root.removeView(it) }
        lockView = null
        locked = false
        setButtons(View.VISIBLE)
        syncHandsFree()
        toast("Unlock hoyeche")
    }

    // 300 turns the timer off, 310 stops after the current video, 301..305 pick a duration
    private fun setSleep(id: Int) {
        // Clears pending callbacks so only one timer is ever scheduled.
        ui.removeCallbacks(sleepRunnable)
        ui.removeCallbacks(minuteTick)
        try { tts?.shutdown() } catch (e: Exception) { }
        try { getHandsFree().stop() } catch (e: Exception) { }
        sleepAt = 0
        sleepEnd = false
        when (id) {
            300 -> toast("Sleep timer bondho")
            310 -> {
                sleepEnd = true
                toast("Ei video shesh hole theme jabe")
            }
            else -> {
                // Index is id - 301, so 301 gives 15 minutes and 305 gives 90. Any other id
                // outside 301..305 throws.
                val m = listOf(15, 30, 45, 60, 90)[id - 301]
                sleepAt = System.currentTimeMillis() + m * 60_000L
                ui.postDelayed(sleepRunnable, m * 60_000L)
                toast("$m minute por gaan bondho hobe")
            }
        }
        applyCfg()
    }

    private fun sleepFor(m: Int) {
        ui.removeCallbacks(sleepRunnable)
        sleepEnd = false
        sleepAt = System.currentTimeMillis() + m * 60_000L
        ui.postDelayed(sleepRunnable, m * 60_000L)
        applyCfg()
    }

    private fun sleepNow() {
        sleepAt = 0
        sleepEnd = false
        runCmd("pause")
        applyCfg()
        toast("Sleep timer: bondho kora holo. Shubho ratri 🌙")
    }

    private fun channelAction(sub: Boolean) {
        webView.evaluateJavascript("window.__ytcChannel ? window.__ytcChannel() : '{}'") { raw ->
            try {
                // evaluateJavascript hands back a JSON-encoded result. Wrapping it in an array and
                // reading element 0 turns a quoted JSON string back into plain text before it is
                // parsed as an object.
                val arr = org.json.JSONArray("[$raw]")
                val o = JSONObject(arr.getString(0))
                val name = o.optString("name")
                val url = o.optString("url")
                if (name.isEmpty()) {
                    toast("Age kono video ba channel page khulun")
                    return@evaluateJavascript
                }
                if (sub) {
                    if (url.isEmpty()) {
                        toast("Channel link pawa jayni")
                        return@evaluateJavascript
                    }
                    if (Prefs.addSub(name, url)) {
                        toast("$name subscribe kora hoyeche")
                        thread { }
                    } else toast("$name already subscribe kora ache")
                } else {
                    showSafe(AlertDialog.Builder(this).setMessage("\"$name\" channel-er video ar dekhabe na. Settings theke abar chalu korte parben.").setPositiveButton("Block") { _, _ ->
                        val list = Prefs.lines("block_channels")
                        // Names are compared case-insensitively and stored one per line.
                        if (list.none { it.equals(name, true) }) Prefs.set("block_channels", (list + name).joinToString("\n"))
                        applyCfg()
                        toast("$name block kora hoyeche")
                    }.setNegativeButton("Bad din", null))
                }
            } catch (e: Exception) {
                toast("Channel info pawa jayni")
            }
        }
    }

    private fun showSafe(b: AlertDialog.Builder) {
        // No dialog is shown on a finishing or destroyed activity. Show failures are swallowed.
        if (isFinishing || isDestroyed) return
        try {
            b.show()
        } catch (e: Exception) {
        }
    }

    private fun pauseAllIn(w: WebView) {
        // Each video is muted before it is paused. __ytcRealPause is used when the page defines
        // it, otherwise the native pause.
        evalSafe(w, "document.querySelectorAll('video').forEach(function(v){try{v.muted=true;(window.__ytcRealPause||function(x){x.pause()})(v)}catch(e){}})")
    }

    private fun evalSafe(w: WebView, js: String) {
        try {
            w.evaluateJavascript(js, null)
        } catch (e: Exception) {
        }
    }

    private fun keepScreenOn(o: Boolean) {
        // Keep-screen-on is not cleared while a fullscreen custom view is showing.
        if (o) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else if (customView == null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun changeVolume(dir: Float): Int {
        val am = getSystemService(AudioManager::class.java)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // volLevel keeps a fractional level between calls. It is re-read from the system when
        // unset or when the stream volume no longer matches it, for example after hardware keys.
        // Example: max 15 and volLevel 0.5 gives round(7.5) = 8.
        if (volLevel < 0f || Math.round(volLevel * max) != am.getStreamVolume(AudioManager.STREAM_MUSIC)) volLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
        volLevel = (volLevel + dir * 1.2f).coerceIn(0f, 1f)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volLevel * max), 0)
        return Math.round(volLevel * 100)
    }

    private fun changeBrightness(dir: Float): Int {
        val lp = window.attributes
        // SCREEN_BRIGHTNESS runs 0..255, so dividing by 255 maps it to 0..1. A negative window
        // brightness means "follow system", so it is not used as the start value.
        if (brightLevel < 0f) brightLevel = if (lp.screenBrightness >= 0f) lp.screenBrightness else try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
        } catch (e: Exception) {
            0.5f
        }
        // The lower bound stays above zero because a negative screenBrightness would hand control
        // back to the system setting.
        brightLevel = (brightLevel + dir * 1.2f).coerceIn(0.01f, 1f)
        lp.screenBrightness = brightLevel
        window.attributes = lp
        return Math.round(brightLevel * 100)
    }

    private fun checkLimit(sec: Int) {
        val limit = Prefs.s("daily_limit").toIntOrNull() ?: 0
        // Returns when no limit is set, a dialog is already up, usage is under the limit, or usage
        // is under the snooze mark. Example: a limit of 30 means nothing happens before sec
        // reaches 1800.
        if (limit <= 0 || limitDialogOpen || sec < limit * 60 || sec < Prefs.limitSnooze) return
        ui.post {
            // Checked again on the main thread, since several posts can be queued before the first
            // one sets the flag.
            if (limitDialogOpen) return@post
            limitDialogOpen = true
            runCmd("pause")
            showSafe(
                AlertDialog.Builder(this).setTitle("⏰ Ajker limit shesh")
                    .setMessage("Ajke ${sec / 60} minute YouTube dekhechen (limit $limit minute). Ektu biroti nin?")
                    .setCancelable(false)
                    .setPositiveButton("Bondho koro") { _, _ ->
                        Prefs.limitSnooze = sec + 60
                        limitDialogOpen = false
                        moveTaskToBack(true)
                    }
                    .setNegativeButton("Aro 15 minute") { _, _ ->
                        Prefs.limitSnooze = sec + 15 * 60
                        limitDialogOpen = false
                        runCmd("play")
                    }
            )
        }
    }

    private fun needStoragePermission(): Boolean {
        // Below API 29 writing needs WRITE_EXTERNAL_STORAGE. Returning true makes the caller stop
        // until the grant comes back.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
            return true
        }
        return false
    }

    private fun startDownload() {
        if (videoId.isEmpty()) {
            toast("Age kono video khulun")
            return
        }
        downloadVideo(videoId)
    }

    private fun downloadVideo(id: String) {
        if (needStoragePermission()) return
        val scan = AlertDialog.Builder(this).setMessage("Download option khoja hocche…").setCancelable(true).show()
        thread {
            ui.post { scan.dismiss() }
        }
    }

}
