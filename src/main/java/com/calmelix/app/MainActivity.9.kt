package com.calmelix.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.speech.RecognizerIntent
import android.util.Rational
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import kotlin.concurrent.thread

class MainActivity : Activity() {

    lateinit var webView: WebView
    var mini: WebView? = null
    val ui = Handler(Looper.getMainLooper())
    // Ekhon kon video cholche
    @Volatile private var videoId = ""

    private var customView: View? = null

    private var pendingMic: PermissionRequest? = null
    private var locked = false

    // Ekhon ki play hocche
    @Volatile private var isPlaying = false

    // Background a ekhon low data mode cholche? (onStop ghotay set, onStart ghotay amra un-set)
    private var bgLow = false

    // Web-page picture-in-picture shuru hoyeche
    private var inPip = false
    // PiP theke ber hoar shomoy (System.currentTimeMillis) — onStop-e check hoy
    private var pipExitAt = 0L

    // PiP diagnostic cholche kina
    private var pipDiagOn = false

    // Voice search-er age ki play cholche — cancel hole abar resume korbo
    var voiceWasPlaying = false

    // Sheshbar kon mode chhilo (onResume-e mode badlano dhora hoy)
    private var lastMode = ""

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val pr = pendingMic
        // Mic permission-er result ashle hands-free sync kori
        if (permissions.contains(Manifest.permission.RECORD_AUDIO)) ui.postDelayed({ syncHandsFree() }, 500)
        if (pr == null) return
        pendingMic = null
        // The permission is re-checked directly instead of relying on grantResults.
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        try { if (granted) pr.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else pr.deny() } catch (e: Exception) {}
        if (!granted) toast("Voice search-er jonno microphone permission lagbe (Settings → Apps → CalmeLix → Permissions)")
    }

    // Battery optimization theke chhar chaoa — shudhu ekbar
    private fun askBatteryOnce() {
        if (Prefs.sp.getBoolean("asked_battery", false)) return
        // The flag is written before the check, so the settings screen is requested at most once,
        // even if it fails or is declined.
        Prefs.sp.edit().putBoolean("asked_battery", true).apply()
        try {
            // Already exempt, so no prompt is needed.
            if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) return
            startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                .setData(Uri.parse("package:$packageName")))
        } catch (e: Exception) {}
    }

    private fun playlistDownload(url: String) {
        if (needStoragePermission()) return
        val menu = listOf("v:720" to "🎬 Video 720p", "v:360" to "🎬 Video 360p (chhoto file)", "m4a" to "🎵 Audio M4A", "mp3" to "🎵 Audio MP3")
        val act = this
        showSafe(android.app.AlertDialog.Builder(this).setTitle("Playlist-er shob video ki hishebe namaben?")
            .setItems(menu.map { it.second }.toTypedArray()) { _, i ->
                val wait = android.app.AlertDialog.Builder(act).setMessage("Playlist-er video list ana hocche…").show()
                // The list is fetched off the main thread; the wait dialog is passed along so it
                // can be closed later.
                thread { fetchPlaylistVideos(url, act, wait, menu, i) }
            }.setNegativeButton("Bad din", null))
    }

    // Picture-in-picture-er 3ta button: ektu pichiye / play-pause / ektu agiye.
    private fun Activity.pipAction(icon: Int, title: String, action: String, code: Int) =
        RemoteAction(
            Icon.createWithResource(this, icon), title, title,
            PendingIntent.getService(this, code,
                Intent(this, MediaService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        )

    /**
     * The three actions use request codes 31, 32 and 33. The play/pause icon and title follow
     * isPlaying at build time, so call updatePip after it changes.
     */
    private fun pipParams(): PictureInPictureParams {
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(
                pipAction(android.R.drawable.ic_media_rew, "-10s", "ytc.rew", 31),
                pipAction(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (isPlaying) "Pause" else "Play", "ytc.toggle", 32),
                pipAction(android.R.drawable.ic_media_ff, "+10s", "ytc.fwd", 33)))
        // Auto-enter needs API 31, and is on only while playing, with auto_pip set and no mini
        // player. The seamless-resize call is inside this branch too.
        if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(isPlaying && Prefs.b("auto_pip") && mini == null)  // mini-player e PiP e jao na
            .setSeamlessResizeEnabled(false)
        return b.build()
    }

    private fun updatePip() {
        if (Build.VERSION.SDK_INT >= 26 && ::webView.isInitialized)
            try { setPictureInPictureParams(pipParams()) } catch (e: Exception) {}
    }

    private fun enterPip(manual: Boolean) {
        // Automatic entry fails silently; only a manual request shows a toast.
        if (Build.VERSION.SDK_INT < 26) { if (manual) toast("Ei phone-e PiP support nei"); return }
        if (videoId.isEmpty()) { if (manual) toast("Age kono video chalu korun"); return }
        // Only one player may exist, so the mini player is expanded before PiP.
        if (mini != null) expandMini()        // ekta player — full-e niye jao, tarpor PiP
        // Web page-ta PiP-er moto dekhabe — custom-view hole CSS lagbe na
        if (customView == null) webView.evaluateJavascript(
            "document.documentElement.classList.add('ytc-pip');window.scrollTo(0,0);", null)
        runCmd("want:1")
        if (!pipDiagOn) { pipDiagOn = true; webView.evaluateJavascript("window.__ytcPipStart&&window.__ytcPipStart()", null) }
        try {
            // inPip takes the result of the call. If the call throws, inPip keeps its old value.
            inPip = enterPictureInPictureMode(pipParams())
        } catch (e: Exception) {
            if (manual) toast("PiP chalu kora gelo na. Settings-e ei app-er Picture-in-picture allow korun.")
        }
    }

    // Home/Recents e gele auto PiP (pause thakle trigger koro na)
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (::webView.isInitialized && !locked && Prefs.b("auto_pip") && isPlaying && !inPip) enterPip(false)
    }

    // PiP shesh hole diagnostic report nei; play kharap hole report dialog dekhai
    private fun pipDiagEnd() {
        // The flag is cleared first, so each start is matched by at most one end call.
        if (!pipDiagOn) return
        pipDiagOn = false
        webView.evaluateJavascript("window.__ytcPipEnd?window.__ytcPipEnd():''") { raw ->
            try {
                // The callback gets the script result JSON-encoded, so the string must be decoded
                // once before it can be parsed as an object. A non-string result ends here.
                val o = org.json.JSONTokener(raw).nextValue() as? String ?: return@evaluateJavascript
                if (o.isEmpty()) return@evaluateJavascript
                val r = org.json.JSONObject(o)
                // Saved before the threshold checks, so the latest report is kept even when no
                // dialog is shown.
                Prefs.sp.edit().putString("pip_diag", o).apply()  // shesh report-ta save kori
                val f = r.optInt("s"); val frames = r.optInt("frames"); val drop = r.optInt("drop")
                // Reports whose s value is below 20 never show a dialog.
                if (f < 20) return@evaluateJavascript
                val customBad = r.optInt("wait") + r.optInt("stall") >= 4 ||
                    r.optInt("pause") >= 3 || r.optInt("seek") >= 3 ||
                    (r.optJSONArray("rate")?.length() ?: 0) >= 3
                // Shows only when a custom signal fired, or when over 25% of frames dropped with
                // more than 100 frames. For example, 200 frames and 60 drops gives 240 > 200.
                if (!customBad && !(frames > 100 && drop * 4 > frames)) return@evaluateJavascript
                val now = System.currentTimeMillis()
                // 6 * 3600_000 is 21,600,000 ms, which is six hours.
                if (Prefs.sp.getLong("pip_diag_shown", 0) > now - 6 * 3600_000) return@evaluateJavascript  // 6 ghontay ekbar-er beshi dekhabo na
                Prefs.sp.edit().putLong("pip_diag_shown", now).apply()
                val report = "CalmeLix 7.4 | Android ${Build.VERSION.RELEASE} | ${Build.MANUFACTURER} ${Build.MODEL}\nPopup: $o"
                showSafe(android.app.AlertDialog.Builder(this)
                    .setTitle("Popup report")
                    .setMessage("Popup-e play thik moto hoyni mone hocche. Ei report copy kore developer-ke pathan:\n\n$report")
                    .setPositiveButton("Copy") { _, _ ->
                        getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("CalmeLix popup", report))
                        toast("Copy hoyeche")
                    }
                    .setNegativeButton("Bondho", null))
            } catch (e: Exception) {}
        }
    }

    private fun pipLook() {
        inPip = true; applyCfg()
        if (customView == null) webView.evaluateJavascript("document.documentElement.classList.add('ytc-pip');window.scrollTo(0,0);", null)
        runCmd("want:1")
        if (!pipDiagOn) { pipDiagOn = true; webView.evaluateJavascript("window.__ytcPipStart&&window.__ytcPipStart()", null) }
    }

    override fun onPause() {
        super.onPause()
        try { getHandsFree().stop() } catch (e: Exception) {}   // background a mic bondho
        // onPause also fires when the app enters PiP, so the PiP look is reapplied here.
        if (Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode) pipLook()
    }

    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        inPip = isInPip
        if (isInPip) {
            if (mini != null) expandMini()
            pipLook()
        }
        // Buttons are hidden in PiP or while locked.
        setButtons(if (isInPip || locked) View.GONE else View.VISIBLE)
        if (!isInPip) {
            // PiP theke ber hoar shomoy mone rakhi (onStop-e kaje lage)
            pipExitAt = System.currentTimeMillis()
            if (customView == null)
                // Uses the page's exit hook if present, otherwise removes the class. In a custom
                // view the class was never added, so only the hook is called.
                webView.evaluateJavascript("window.__ytcPipExit?window.__ytcPipExit():document.documentElement.classList.remove('ytc-pip');", null)
            else
                webView.evaluateJavascript("window.__ytcPipExit&&window.__ytcPipExit()", null)
            applyCfg()
            syncHandsFree()
            pipDiagEnd()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            AppLock.onStart(this)
            // Background-er low quality theke full quality e firiye debo
            if (bgLow) { bgLow = false; if (::webView.isInitialized) applyCfg() }
            // Page-ke janai je app ekhon foreground-e
            if (::webView.isInitialized) mediaView().evaluateJavascript(
                "window.__ytcBgMode&&window.__ytcBgMode(0)", null)
        } catch (e: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every resume. Without this, a return from PiP to full screen followed by a
        // later stop could be mistaken for closing the PiP window.
        pipExitAt = 0L
        try { resumeWork() } catch (e: Exception) {}
    }

    private fun resumeWork() {
        tintFab()
        syncHandsFree()
        if (!::webView.isInitialized) return
        val nowMode = Prefs.s("mode")
        // This runs on every resume, but its result only matters once lastMode is set.
        val cfgChanged = applyPrefCookie()
        // Mode badle gele page notun kore load; shudhu cookie badle reload
        if (lastMode.isNotEmpty() && nowMode != lastMode) {
            toast(if (nowMode == "islamic") "☪ Islamic mode chalu" else "General mode chalu")
            try { PrayerAlarm.schedule(this) } catch (e: Exception) {}
            dropStash()
            webView.loadUrl("https://m.youtube.com/")
        } else if (cfgChanged && lastMode.isNotEmpty()) {
            webView.reload()
        } else applyCfg()
        lastMode = nowMode
    }

    override fun onStop() {
        super.onStop()
        try { stopWork() } catch (e: Exception) {}
    }

    private fun stopWork() {
        AppLock.onStop()
        try { android.webkit.CookieManager.getInstance().flush() } catch (e: Exception) {}
        Prefs.flushPos()
        // PiP-e chhilo ba shodyo PiP theke ber holo
        val wasPip = inPip || (pipExitAt > 0 && System.currentTimeMillis() - pipExitAt < 2000)
        pipExitAt = 0L
        if (wasPip) {
            inPip = false
            runCmd("pause")
        } else {
            if (::webView.isInitialized) {
                try { mediaView().evaluateJavascript("window.__ytcBgMode&&window.__ytcBgMode(1)", null) } catch (e: Exception) {}
            }
            // Low quality is applied only when the app is in background, playing, and
            // bg_low_quality is set. onStart reverses it.
            if (AppLock.inBackground() && isPlaying && Prefs.b("bg_low_quality")) {
                bgLow = true; applyCfg()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // AppLock results are handled first. 5151 is the voice request.
        if (AppLock.onResult(requestCode, resultCode)) return
        if (requestCode != 5151) return
        val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        if (resultCode == RESULT_OK && !results.isNullOrEmpty()) {
            // Surah naam age, tarpor onno command, tarpor play-search, na hole prothom result
            val spoken = results.firstOrNull { (VoiceCmd.parse(it) as? VoiceCmd.A.Surah)?.canonical != null }
                ?: results.firstOrNull { val a = VoiceCmd.parse(it); a !is VoiceCmd.A.Search && a !is VoiceCmd.A.Unknown }
                ?: results.firstOrNull { (VoiceCmd.parse(it) as? VoiceCmd.A.Search)?.play == true }
                ?: results[0]
            handleVoice(spoken)
            return
        }
        // Cancelled or empty: resume only if something was playing before.
        if (voiceWasPlaying) runCmd("play")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (!::webView.isInitialized) return
        if (intent?.action == "com.calmelix.app.ACCOUNT") { ui.postDelayed({ accountSheet() }, 300); return }
        if (intent?.action == "com.calmelix.app.UPDATE") { ui.postDelayed({ updateSheet() }, 300); return }
        val link = linkFrom(intent) ?: return
        playUrl(toMobileUrl(link))
    }

    private fun linkFrom(intent: Intent?): String? {
        if (intent == null) return null
        // A data URI is returned as-is, with no YouTube check.
        intent.data?.let { return it.toString() }
        if (intent.action == Intent.ACTION_SEND) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
            val link = Regex("""https?://(?:www\.|m\.)?(?:youtube\.com|youtu\.be)/\S+""").find(text)?.value
            if (link != null) return link
            // Only shared text without a link shows a toast; other intents return null silently.
            toast("Ei text-e kono YouTube link nei")
        }
        return null
    }

}
