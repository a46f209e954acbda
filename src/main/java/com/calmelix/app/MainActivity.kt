/*
 * Runs the YouTube mobile site inside a WebView and adds native features around it: request
 * filtering, injected page scripts, a player tab stacked over the home page, a draggable mini
 * player, system picture-in-picture, sleep and daily-limit timers, voice commands, and sheets for
 * settings, saving and updates. Native settings reach the page as a JSON object assigned to
 * window.__ytcCfg, built by cfgJs and re-applied through window.__ytcApply. The page reports back
 * through the Bridge registered as "YTC": onState updates isPlaying, videoId and title and feeds
 * MediaService, while other bridge calls fetch data, open screens or move the queue. Three WebView
 * fields are swapped by openPlayer, closePlayer, enterMini, expandMini and closeMini: webView is
 * the visible page, stash the hidden page under a player tab, and mini the shrunken player. Bridge
 * calls arrive on a WebView background thread, so anything touching views is posted to the ui
 * handler.
 */
package com.calmelix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * Main-thread handler for every delayed or cross-thread UI step; bridge callbacks and network
     * callbacks post here before touching views or WebViews.
     */
    val ui = Handler(Looper.getMainLooper())

    /**
     * Single container for every layer; stacking is set by child index plus elevation (cover 12,
     * mini frame 17, pill 24, splash and lock 30).
     */
    private lateinit var root: FrameLayout
    /**
     * Always the page currently shown and the target of most commands; it is reassigned during tab
     * and mini-player swaps, so code that needs a particular view captures it in a local before
     * the swap.
     */
    lateinit var webView: WebView
    /**
     * Preview overlay shown while a player loads; delayed callbacks compare it by identity so a
     * stale timer never removes a newer cover.
     */
    private var cover: View? = null
    private var splash: View? = null     // app open-er splash

    /**
     * Non-null only while the mini player is open; mediaView prefers it, so media commands go to
     * it instead of the page below.
     */
    var mini: WebView? = null
    private var miniBox: FrameLayout? = null
    /**
     * Last http(s) URL started in the main view; recreateWebView falls back to it, and uses only
     * it when the renderer has died.
     */
    private var lastUrl: String = "https://m.youtube.com/"

    private lateinit var fab: ImageButton
    /**
     * Posted by wakeFab 3.5 s after the last touch to dim the FAB to 45% opacity.
     */
    private val fadeFab = Runnable { fab.animate().alpha(0.45f).setDuration(500).start() }

    private var lockView: View? = null

    /**
     * Wall-clock deadline in ms for a timed sleep, 0 when none; showMenu derives the minutes left
     * from it and the minute tick keeps the page config current while it is set.
     */
    private var sleepAt = 0L
    /**
     * Stop-after-this-video mode; sent to the page as cfg "sleepEnd" and cleared by setSleep,
     * sleepFor, sleepNow or the bridge's sleepDone.
     */
    private var sleepEnd = false
    private val sleepRunnable = Runnable { sleepNow() }
    private var lastMode = ""
    /**
     * Until this time cfgJs reports "autoPlay" true; autoPlaySearch sets it 25 s ahead and the
     * page's autoPlayDone call zeroes it.
     */
    private var autoPlayUntil = 0L
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private lateinit var chrome: WebChromeClient
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Set by stopWork when the app goes to the background while playing with bg_low_quality on;
     * cfg sends "bgLow" only when this and the pref are both true, and onStart clears it.
     */
    private var bgLow = false

    /**
     * videoId and title are written by onState0 on the bridge thread and read on the UI thread,
     * hence volatile; metered is refreshed by the network callback and picks which quality pref
     * applies.
     */
    @Volatile var videoId = ""; @Volatile var title = ""; private var metered = false
    /**
     * Four worker threads for branding lookups; shut down in onDestroy, after which getBranding
     * drops new requests.
     */
    private val brandPool = Executors.newFixedThreadPool(4)

    /**
     * Time the last picture-in-picture session ended; stopWork treats a stop within 2000 ms of it
     * as closing the PiP window and pauses playback. onResume resets it to 0.
     */
    private var pipExitAt = 0L
    /**
     * True between starting the page's PiP diagnostics and collecting them; keeps enterPip and
     * pipLook from starting twice and makes pipDiagEnd run once.
     */
    private var pipDiagOn = false
    private var inPip = false          // ekhon picture-in-picture mode-e?
    /**
     * In-memory loop switch toggled by menuAction(4) and sent as cfg "loop"; it is not saved to
     * prefs.
     */
    private var loop = false
    private val minuteTick = object : Runnable {
        override fun run() {
            // Each run reapplies the config in Islamic mode (the next prayer on the page) and while a
            // sleep deadline runs (the minutes left). The tick reposts itself, so it runs every 60 s
            // until removed; setSleep restarts it and onDestroy removes it.
            if (Prefs.islamic() || sleepAt > 0) applyCfg()
            ui.postDelayed(this, 60_000)
        }
    }
    /**
     * Written from the bridge thread by onState0 and read on the UI thread, hence volatile; drives
     * keep-screen-on, PiP auto-enter and voice pause/resume.
     */
    @Volatile var isPlaying = false
    private lateinit var script: String
    private lateinit var pruneJs: String
    /**
     * The original page, hidden and paused, while a player tab sits above it; null when only one
     * page exists.
     */
    private var stash: WebView? = null
    private var updPill: View? = null

    /**
     * Guards against stacking daily-limit dialogs, because onState keeps reporting watch seconds
     * while the dialog is showing.
     */
    private var limitDialogOpen = false
    private var locked = false
    private var mic: TextView? = null
    private var pendingMic: PermissionRequest? = null
    var voiceWasPlaying = false
    /**
     * Music volume as a 0..1 fraction so small voice or gesture steps accumulate; -1 means not
     * read yet, and changeVolume resyncs it whenever the system volume no longer matches.
     */
    private var volLevel = -1f
    private var brightLevel = -1f
    /**
     * Speed values stored verbatim in the "speed" pref; speedSheet ticks a row by string equality,
     * which is why handleVoice writes whole speeds without ".0".
     */
    private val SPEEDS = listOf("0.5", "0.75", "1", "1.25", "1.5", "1.75", "2", "2.5", "3")
    /**
     * Pairs of the quality key sent to the page and its menu label; showMenu shows the label of
     * the first key equal to the stored pref, or "Auto" if none matches.
     */
    private val QS = listOf(
        "auto" to "Auto", "hd1080" to "1080p", "hd720" to "720p", "large" to "480p",
        "medium" to "360p", "small" to "240p", "tiny" to "144p"
    )
    /**
     * Google sign-in page that continues back to mobile YouTube; the continue target is
     * URL-encoded so its own query string survives.
     */
    private val LOGIN_URL = "https://accounts.google.com/ServiceLogin?service=youtube&uilel=3&passive=true&hl=bn&continue=" +
            Uri.encode("https://m.youtube.com/?noapp=1&persist_app=1")
    /**
     * Built on first use, so the hands-free engine is created by the first start or stop call,
     * e.g. in onPause or syncHandsFree.
     */
    private val handsFree by lazy { HandsFree(this, VoiceCommandHandler(this), MicStateListener(this)) }
    /**
     * Last state painted by micLook; kept even when the mic button does not exist.
     */
    private var micState = HandsFree.State.OFF
    private var lastClip = ""
    /**
     * Key of the last prayer auto-pause (today's yyyyMMdd plus the prayer name), mirrored in the
     * "prayer_fired" pref so each prayer pauses playback at most once a day, across restarts too.
     */
    private var prayerFired = ""

    companion object {
        /**
         * Request code for the speech recognizer activity; its result is handled in
         * onActivityResult.
         */
        const val REQ_VOICE = 5151
        /**
         * Request code for the microphone permission asked for on behalf of a page's audio-capture
         * request.
         */
        const val REQ_MIC = 5252
        /**
         * Weak reference so the static field never keeps a destroyed activity alive; onCreate sets
         * it.
         */
        var instance: WeakReference<MainActivity>? = null
        /**
         * Intent actions handled in onCreate and onNewIntent to open the account sheet or the
         * update sheet.
         */
        const val ACTION_ACCOUNT = "com.calmelix.app.ACCOUNT"
        const val ACTION_UPDATE = "com.calmelix.app.UPDATE"
    }

    /**
     * Setup order matters: the crash check runs first, prefs and filters load before any page, and
     * both script assets are read before buildWebView because its page callbacks call inject,
     * which uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When a previous crash was recorded, the crash screen takes over and onCreate returns
        // before webView is built; onDestroy checks for that case.
        if (App.hasCrash(this)) {                          // agerbar crash hole crash screen
            startActivity(Intent(this, CrashActivity::class.java)); finish(); return
        }
        instance = WeakReference(this)
        Prefs.init(this)
        Filters.load()
        // Both scripts are read fully into memory once; they are lateinit, so reading them must
        // come before the first page starts loading.
        script = assets.open("calmelix.js").bufferedReader().use { it.readText() }
        pruneJs = assets.open("calmelix_prune.js").bufferedReader().use { it.readText() }

        root = FrameLayout(this)
        setupChrome()
        webView = buildWebView()
        root.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setupFab()
        setupMic()
        setContentView(root)

        // runtime permission: notification + mic
        val need = mutableListOf<String>()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, while RECORD_AUDIO is
        // checked on every version; missing ones are asked for in a single request with code 1.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need += Manifest.permission.POST_NOTIFICATIONS
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need += Manifest.permission.RECORD_AUDIO
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), 1)

        CookieManager.getInstance().setAcceptCookie(true)
        // The PREF cookie is written before the first load so the first page request already
        // carries the restricted and dark settings.
        applyPrefCookie()
        watchNetwork()
        Updater.daily(this)
        FeedJob.schedule(this)
        try { PrayerAlarm.schedule(this) } catch (e: Exception) {}
        // Starts the self-reposting minute tick that refreshes the page config in Islamic mode or
        // during a sleep deadline.
        ui.postDelayed(minuteTick, 60_000)

        // Launch link converted to a mobile YouTube URL; any non-YouTube host becomes the home
        // page through toMobileUrl.
        val deep = linkFrom(intent)?.let(::toMobileUrl) ?: "https://m.youtube.com/"
        // WebView-er ager state phire pele notun load ar splash lagbe na
        var restored = false
        if (savedInstanceState != null) {
            // restoreState returns null when nothing could be restored; a non-null list means the
            // old pages are back, so no new load and no splash.
            try { webView.restoreState(savedInstanceState)?.let { restored = true } } catch (e: Exception) {}
        }
        if (!restored) {
            // With keep_home a watch link loads home first and opens the player 400 ms later, so
            // the video sits in a tab above home rather than replacing it.
            if (deep.contains("/watch") && Prefs.b("keep_home")) {
                // age Home load, tarpor video player-e khola
               	webView.loadUrl("https://m.youtube.com/")
               	ui.postDelayed({ openPlayer(deep) }, 400)
            } else {
               	webView.loadUrl(deep)
            }
        }
        if (Prefs.b("incognito")) toast("Incognito chalu: YouTube history save hobe na")
        // The splash is shown only on a fresh load; a restored state goes straight to the page.
        if (!restored) showSplash()
        // First run shows the welcome sheet after 2.5 s; otherwise an update launch opens the
        // update sheet, else the update pill is tried after 4 s, later than the splash's 3.5 s
        // fallback because showUpdateBadge skips while the splash is up.
        if (!Prefs.sp.getBoolean("welcomed", false)) {
            ui.postDelayed({ welcome() }, 2500)
        } else if (intent?.action == ACTION_UPDATE) {
            ui.postDelayed({ updateSheet() }, 1500)
        } else {
            ui.postDelayed({ showUpdateBadge() }, 4000)
        }
        debugSim(intent)
    }

    /**
     * Full-screen brand overlay; elevation 30 and clickable so it stays above and swallows taps.
     * hideSplash removes it either 250 ms after the main page finishes or at the 3.5 s fallback,
     * whichever comes first.
     */
    private fun showSplash() {
        val dp = resources.displayMetrics.density
        val islamic = Prefs.islamic()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            elevation = 30f                 // sob kichur upore
            isClickable = true              // niche app-er tap berute na dey
            // Green-tinted gradient in Islamic mode, blue-tinted otherwise.
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                if (islamic) intArrayOf(Color.parseColor("#04241C"), Color.parseColor("#060A10"))
                else intArrayOf(Color.parseColor("#062033"), Color.parseColor("#060A10")))
        }
        val logo = ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) }
        box.addView(logo, LinearLayout.LayoutParams((84 * dp).toInt(), (84 * dp).toInt()))
        box.addView(TextView(this).apply {
            text = "CalmeLix"
            textSize = 32f
            setTextColor(Color.parseColor("#7DD3FC"))
            typeface = Typeface.create("serif", Typeface.BOLD)
            gravity = Gravity.CENTER
            letterSpacing = 0.02f
            setPadding(0, (14 * dp).toInt(), 0, (4 * dp).toInt())
        })
        box.addView(TextView(this).apply {
            text = if (islamic) "☪  ISLAMIC  ·  AD-FREE"
                   else "AD-FREE  ·  BACKGROUND  ·  ULTRA"
            textSize = 11.5f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor(if (islamic) "#6EE7B7" else "#C7D2DE"))
            letterSpacing = 0.22f
        })
        box.addView(TextView(this).apply {
            text = "studio.example-er ekta free product"
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#71717A"))
            setPadding(0, (40 * dp).toInt(), 0, 0)
        })
        // The logo starts at 70% size and transparent, then grows and fades in over 450 ms.
        logo.scaleX = 0.7f; logo.scaleY = 0.7f; logo.alpha = 0f
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(450).start()
        root.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        splash = box
        ui.postDelayed({ hideSplash() }, 3500)
    }

    private fun hideSplash() {
        // Idempotent: the field is cleared before the fade, so a second call returns and
        // showUpdateBadge sees the splash gone at once.
        val v = splash ?: return
        splash = null
        v.animate().alpha(0f).setDuration(300).withEndAction { try { root.removeView(v) } catch (e: Exception) {} }.start()
    }

    /** Pratham bar open-e welcome sheet */
    private fun welcome() {
        // Skipped while finishing or in PiP; the "welcomed" flag is written before the sheet
        // shows, so it never appears again even if dismissed.
        if (isFinishing || inPip) return
        Prefs.sp.edit().putBoolean("welcomed", true).apply()
        val s = Sheet(this).hero(
            if (Prefs.islamic()) "☪ Islamic edition · 100% free" else "Ultra edition · 100% free",
            "CalmeLix", "YouTube dekhun — ekta-o bigyapon chhara."
        )
        s.section("Apni ja pachchen")
        s.benefit("🚫", "Zero ads", "Video-r age, majhe, home-e — kothao bigyapon nei")
        s.benefit("⬇", "Direct gallery-te download", "Video (1080p porjonto), MP3 ar subtitle — ek tap-e")
        s.benefit("🎧", "Background play", "Screen off ba onno app-e gele-o gaan/waz cholbe")
        s.benefit("▣", "Popup player", "App theke berolei choto window-e video")
        s.benefit("⏭", "Sponsor auto-skip", "Video-r vitorer sponsor, intro nijei kete jay")
        s.benefit("☪", "Islamic mode", "Shudhu Quran, surah, waz — namaz-er shomoy, qibla, tasbih")
        s.benefit("🎤", "Bangla voice command", "\"Surah Yasin chalao\" bolun, chole jabe")
        s.button("Shuru korun", true) {}
        // The login button is offered only when accountName finds no YouTube sign-in cookie.
        if (accountName() == null)
            s.button("🔑  Google account diye login", false) { startLogin() }
        s.footer("studio.example-er ekta free product") { openSite() }
        s.show()
    }

    /**
     * Test hook honoured only in debuggable builds. "voice:" replays |-separated phrases through
     * handleVoice, the first after 25 s and then every 12 s (the third at 25 + 2·12 = 49 s);
     * "crash" throws on the main thread after 3 s; any other value runs DebugSimRunner on a new
     * thread with a Bridge on the main page.
     */
    private fun debugSim(i: Intent?) {
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        i?.getStringExtra("sim")?.let { raw ->
            if (raw.startsWith("voice:")) {
                val cmds = raw.removePrefix("voice:").split("|")
                cmds.forEachIndexed { index, c ->
                    ui.postDelayed({
                        Log.i("CalmeLixVoice", "cmd=$c -> ${VoiceCmd.parse(c)}")
                        handleVoice(c)
                    }, 25_000L + index * 12_000L)
                }
                return@let
            }
            if (raw == "crash") {                        // crash-capture kaj korche kina test
                ui.postDelayed({ throw RuntimeException("Test crash (shudhu test build)") }, 3000)
                return@let
            }
            val bridge = Bridge(webView)
            thread(block = DebugSimRunner(raw, bridge, this))
        }
    }

    /**
     * One WebChromeClient shared by every WebView buildWebView makes, so the fullscreen custom
     * view is tracked once for the whole activity.
     */
    private fun setupChrome() {
        chrome = object : WebChromeClient() {
            // Work is posted to the ui handler. Microphone capture is granted only to youtube.com
            // or its subdomains: "m.youtube.com" passes, "notyoutube.com" fails because the suffix
            // check needs the leading dot. Other resources and origins are denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                ui.post {
                    val host = request.origin?.host ?: ""
                    val isYt = host == "youtube.com" || host.endsWith(".youtube.com")
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources && isYt) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            // Audio libéré pour YouTube : on arrête l'écoute maison, relancée après 20 s.
                            handsFree.stop()
                            // After the 20 s, syncHandsFree restarts listening only if
                            // handsFreeShouldRun still holds, i.e. the pref is on and the app is
                            // not locked or in PiP.
                            ui.postDelayed({ syncHandsFree() }, 20000)
                            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            // Kept until the REQ_MIC result arrives. A second request before
                            // then replaces the first one.
                            pendingMic = request
                            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
                        }
                    } else request.deny()
                }
            }

            // A second fullscreen request while one is shown is refused by telling its callback it
            // is hidden at once.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (customView != null) {
                    callback.onCustomViewHidden(); return
                }
                customView = view; customViewCallback = callback
                root.addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                webView.visibility = View.GONE
                setButtons(View.GONE)
                // Fullscreen video forces sensor landscape and hides the status and navigation
                // bars in sticky immersive mode.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Vidéo en plein écran : on garde l'écran éveillé.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            // Reverses onShowCustomView; onBackPressed also calls it directly. The floating
            // buttons stay hidden in PiP, and keep-screen-on is cleared only when nothing is
            // playing, matching keepScreenOn, which keeps the flag while a custom view exists.
            override fun onHideCustomView() {
                customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
                customView = null
                webView.visibility = View.VISIBLE
                if (!inPip) setButtons(View.VISIBLE)
                customViewCallback?.onCustomViewHidden()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                if (!isPlaying) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // ───────────────────────── WEBVIEW ─────────────────────────

    private fun buildWebView(): WebView = BgWebView(this).apply {
        // Le moteur de rendu garde une priorité importante, même quand la vue n'est pas visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Renderer priority calls exist only from API 26; failures are ignored.
            try {
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            } catch (_: Exception) {
            }
        }
        // Script injecté au début de chaque document YouTube, avant ceux de la page.
        try {
            // The prune script runs at document start only where the WebView supports it, and only
            // for the three YouTube origins; inject also evaluates it at page start and finish, so
            // it still runs, later, where the feature is missing.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                WebViewCompat.addDocumentStartJavaScript(
                    this,
                    pruneJs,
                    setOf(
                        "https://m.youtube.com",
                        "https://www.youtube.com",
                        "https://youtube.com"
                    )
                )
        } catch (_: Exception) {
        }
        setBackgroundColor(Color.BLACK)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets the page start video without a tap, which autoplay, the mini player's delayed
            // play() and the "play" command rely on.
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            // On retire le marqueur « ; wv » (WebView) et le « Version/x.y » pour que la page nous prenne
            // pour un navigateur.
            userAgentString = userAgentString.replace("; wv", "").replace(Regex("Version/\\d+\\.\\d+ "), "")
            // With multiple windows off, links that would open a new window load in this same
            // view.
            setSupportMultipleWindows(false)
        }
        // Each WebView gets its own Bridge with itself as owner, so onState0 and openVideo can
        // tell which page is calling.
        addJavascriptInterface(Bridge(this), "YTC")
        webViewClient = object : WebViewClient() {
            // Runs on a WebView worker thread for every request. A request whose host and path
            // Filters.blocked matches gets an empty text/plain body instead of going to the
            // network; null lets it through, as does a URL with no host.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val host = request.url.host ?: return null
                return if (Filters.blocked(host, request.url.path ?: "")) WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    ByteArrayInputStream(ByteArray(0))
                ) else null
            }

            // intent:, vnd.youtube:, youtube: and market: links are consumed with no action, so
            // the page cannot hand off to another app through them.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val u = request.url
                when (u.scheme) {
                    "intent" -> {
                        return true
                    }

                    "vnd.youtube", "youtube", "market" -> {
                        return true
                    }
                }
                // A hostless URL is left to the WebView.
                val host = u.host ?: return false
                // « Masquer les Shorts » : on réécrit /shorts/ en lien watch normal → lecture in-page.
                if (Prefs.b("hide_shorts") && u.path?.startsWith("/shorts/") == true) {
                    // With hide_shorts a Shorts link becomes a watch link: "/shorts/abc123/" gives
                    // "watch?v=abc123", trailing slashes trimmed.
                    view.loadUrl("https://m.youtube.com/watch?v=" + u.path!!.removePrefix("/shorts/").trim('/'))
                    return true
                }
                // Hosts match exactly or as subdomains, ignoring case, so "m.youtube.com" and
                // "accounts.google.com" stay in the WebView; any other host is handed to an
                // external app, and if none can open it the link is dropped, true being returned
                // either way.
                if (listOf(
                        "youtube.com",
                        "youtu.be",
                        "google.com",
                        "accounts.google",
                        "gstatic.com"
                    ).any { host.equals(it, ignoreCase = true) || host.endsWith(".$it", ignoreCase = true) }
                ) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, u))
                } catch (_: Exception) {
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Only http(s) URLs of the main view update lastUrl, so the mini player and the
                // stashed page never change where a crash recovery reloads.
                if (url != null && url.startsWith("http") && view == webView) lastUrl = url
                // The scripts are evaluated here and again on finish, so they run at least twice
                // per navigation and the page scripts must tolerate repeated evaluation.
                inject(view)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                inject(view)
                // Splash and cover timers react only to the main view, not to the mini player or
                // the stashed page.
                if (view == webView) {
                    ui.postDelayed({ hideSplash() }, 250)
                    // Filet : si ce même aperçu est toujours là après 2,5 s, on le retire.
                    cover?.let { wCover ->
                        ui.postDelayed(
                            { if (cover === wCover) hideCover() },
                            2500
                        )
                    }
                }
            }

            // Filet de résilience : si le moteur de rendu plante, on ne reste pas sur une page blanche.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Returning true tells the WebView the crash is handled, so the app process
                // survives; the dead view is detached and destroyed here first.
                try {
                    (view.parent as? ViewGroup)?.removeView(view)
                } catch (_: Exception) {
                }
                try {
                    view.destroy()
                } catch (_: Exception) {
                }
                // The dead view is matched against the fields as they are now: a dead mini player
                // is closed with dead = true so it is not touched again, a dead stash is dropped,
                // and a dead main page is rebuilt from lastUrl.
                when (view) {
                    mini -> ui.post { closeMini(true) }
                    stash -> ui.post { stash = null }
                    webView -> ui.post { recreateWebView(true) }
                }
                return true
            }
        }
        webChromeClient = chrome
    }

    /**
     * Ouvre un player dans un nouvel onglet au-dessus de la page.
     *
     * L'onglet d'origine n'est pas détruit : il est mis en pause, masqué et gardé dans [stash].
     */
    private fun openPlayer(url: String, t: String = "") {
        // Three cases: an open mini player loads the link and expands; an existing player tab just
        // loads the link; otherwise the current page is stashed and a new tab is built above it.
        if (!::webView.isInitialized) return
        showCover(url, t)                      // aperçu immédiat
        // Mini-lecteur ouvert : on y charge le lien et on l'agrandit.
        mini?.let { it.loadUrl(url); expandMini(); return }
        // Un onglet est déjà ouvert par-dessus l'original : on y charge le lien.
        if (stash != null) {
            webView.loadUrl(url); return
        }
        // 0) On met en pause les vidéos de la page. Elle est masquée juste après.
        try {
            webView.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){try{v.pause()}catch(e){}})", null)
        } catch (_: Exception) {
        }
        // 1) L'onglet d'origine est masqué et gardé ; le nouveau se place juste au-dessus.
        webView.visibility = View.INVISIBLE
        // The old page becomes the stash and the new view is inserted right above it, so the FAB,
        // mic and cover added later stay on top.
        stash = webView
        val wv = buildWebView()
        root.addView(
            wv,
            root.indexOfChild(webView) + 1,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // From here webView is the player tab, and closePlayer or back brings the stash back.
        webView = wv
        // Apparition de l'onglet : glisse depuis le bas, fondu.
        wv.alpha = 0f
        // The tab starts 60 dp lower and transparent, then slides up and fades in over 220 ms.
        wv.translationY = 60 * resources.displayMetrics.density
        wv.animate().alpha(1f).translationY(0f).setDuration(220).start()
        wv.loadUrl(url)
    }

    private fun showCover(url: String, t: String) {
        // Any earlier cover is dropped without animation so only one exists; later removal comes
        // from a tap, onState0 when playback starts, the 2.5 s check after page finish, the 8 s
        // timeout, or closePlayer.
        hideCover(now = true)
        val dm = resources.displayMetrics
        val d = dm.density
        // The video id comes from the "v" query parameter, or is empty for non-watch links.
        val vid = Uri.parse(url).getQueryParameter("v") ?: ""

        val c = FrameLayout(this)
        c.setBackgroundColor(Color.parseColor("#060A10"))
        c.elevation = 12f
        c.isClickable = true
        c.setOnClickListener { hideCover() }   // tout toucher retire l'aperçu
        val barH = (56 * d).toInt()
        val vw = root.width
        // Thumbnail area is 16:9 of the root width: 1080 px wide gives 1080 × 9 / 16 = 607 px
        // tall.
        val vh = vw * 9 / 16
        // Miniature en 16:9 sous la barre du haut, cachée jusqu'au chargement de l'image.
        val thumb = ImageView(this)
        thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        thumb.alpha = 0f
        c.addView(thumb, FrameLayout.LayoutParams(MATCH_PARENT, vh, Gravity.TOP).apply { topMargin = barH })
        // Voile dégradé sur la miniature.
        c.addView(View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#33000000"),
                    Color.parseColor("#AA060A10")
                )
            )
        }, FrameLayout.LayoutParams(MATCH_PARENT, vh, Gravity.TOP).apply { topMargin = barH })
        // Indicateur de chargement centré sur la miniature.
        val bar = ProgressBar(this)
        bar.isIndeterminate = true
        bar.indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#38BDF8"))
        val barSize = (46 * d).toInt()
        c.addView(
            bar,
            FrameLayout.LayoutParams(barSize, barSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                // Centres the 46 dp spinner on the thumbnail: at density 3 and vh 607, 303 + 168 −
                // 69 = 402 px from the top.
                topMargin = vh / 2 + barH - (23 * d).toInt()
            })
        // Titre, s'il est connu.
        if (t.isNotBlank()) c.addView(TextView(this).apply {
            text = t
            textSize = 17f
            setTextColor(Color.WHITE)
            maxLines = 2
            setTypeface(typeface, Typeface.BOLD)
            setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0)
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply { topMargin = barH + vh + (14 * d).toInt() })
        // Trois barres squelettes sous le titre.
        repeat(3) { i ->
            c.addView(View(this).apply {
                val bg = GradientDrawable()
                bg.cornerRadius = 6 * d;
                bg.setColor(Color.parseColor("#1A1A22"))
                background = bg
                // The three bars fade from 0.9 to 0.7 to 0.5 opacity, with widths of 55%, 80% and
                // 40% of the root width.
                alpha = 0.9f - i * 0.2f
            }, FrameLayout.LayoutParams(
                (vw * when (i) {
                    0 -> .55f; 1 -> .80f; else -> .40f
                }).toInt(),
                (12 * d).toInt(),
                Gravity.TOP or Gravity.START
            ).apply {
                // The bars start 74 dp below the thumbnail when a title is shown, else 18 dp, and
                // are 22 dp apart.
                topMargin = barH + vh + ((if (t.isNotBlank())
                    74
                else
                    18) * d).toInt() + (i * 22 * d).toInt(); leftMargin = (16 * d).toInt()
            })
        }
        root.addView(
            c,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        cover = c

        // Only an 11-character id of letters, digits, '_' or '-' is fetched; download and decode
        // run on a plain thread, failures give no image, and the bitmap is applied only if this
        // same cover is still shown.
        if (vid.matches(Regex("[A-Za-z0-9_-]{11}"))) {
            thread {
                // Miniature de la vidéo, décodée hors du fil principal puis dévoilée en fondu.
                val bmp = try {
                    URL("https://img.youtube.com/vi/$vid/maxresdefault.jpg").openStream().use {
                        BitmapFactory.decodeStream(it)
                    }
                } catch (_: Exception) {
                    null
                }
                if (bmp != null) ui.post {
                    if (cover === c) {
                        thumb.setImageBitmap(bmp)
                        thumb.animate().alpha(1f).setDuration(280).start()
                    }
                }
            }
        }
        // Filet : au bout de 8 s, l'aperçu est retiré quoi qu'il arrive.
        ui.postDelayed({ if (cover === c) hideCover() }, 8000)
    }

    /** Retire l'aperçu. [now] = sans animation ; sinon fondu de 220 ms. Idempotent. */
    private fun hideCover(now: Boolean = false) {
        // The field is cleared before removal, so identity checks in pending callbacks fail and
        // repeated calls return at once.
        val c = cover ?: return
        cover = null
        if (now) try {
            root.removeView(c)
        } catch (_: Exception) {
        }
        else c.animate().alpha(0f).setDuration(220).withEndAction {
            try {
                root.removeView(c)
            } catch (_: Exception) {
            }
        }.start()
    }


    /**
     * Routing: a watch link goes to an open mini player; any link goes to an existing player tab;
     * a watch link with keep_home opens a new tab; everything else loads in the main page.
     */
    private fun playUrl(url: String) {
        if (!::webView.isInitialized) return
        val isVideo = url.contains("/watch")
        when {
            mini != null && isVideo -> mini!!.loadUrl(url)
            stash != null           -> webView.loadUrl(url)
            isVideo && Prefs.b("keep_home") -> openPlayer(url)
            else                    -> webView.loadUrl(url)
        }
    }

    /**
     * Returns false when no player tab exists, which lets onBackPressed fall through. Otherwise
     * the player is paused, the stash becomes webView again with its videos muted and paused, the
     * player fades out and is destroyed, playback state is reset, the media service stops, and
     * config and PiP params are reapplied.
     */
    private fun closePlayer(): Boolean {
        hideCover(true)
        val s = stash ?: return false
        val old = webView
        stash = null
        try { old.evaluateJavascript("window.__ytcCmd&&window.__ytcCmd('pause')", null) } catch (_: Exception) {}
        s.visibility = View.VISIBLE
        webView = s
        pauseAllIn(s)
        // old was taken before the swap, so the fade-out end action removes and destroys the
        // player, not the restored page.
        old.animate().alpha(0f).translationY(60 * resources.displayMetrics.density)
            .setDuration(180).withEndAction {
                try { root.removeView(old); old.destroy() } catch (_: Exception) {}
            }.start()
        isPlaying = false; videoId = ""; keepScreenOn(false)
        // State's first field is the playing flag, as onState0's constructor call shows, so this
        // marks the session stopped before the service is refreshed and stopped.
        MediaService.state = MediaService.state.copy(false)
        MediaService.refresh(this, true)
        stopService(Intent(this, MediaService::class.java))
        applyCfg(); updatePip()
        return true
    }

    /**
     * Discards the hidden page with no animation; used before loading a different page in the
     * single remaining view, e.g. for login or a mode change.
     */
    private fun dropStash() {
        val s = stash ?: return
        stash = null
        try { root.removeView(s); s.destroy() } catch (_: Exception) {}
    }

    /**
     * Shrinks the current page itself into a floating window, so playback carries on in the same
     * WebView. The page loaded underneath is the nearest earlier history entry that is http(s) and
     * neither a watch nor a Shorts page, or home when none exists.
     */
    fun enterMini() {
        hideCover(true)
        val wv = webView
        var target: String? = null
        val bl = wv.copyBackForwardList()
        for (i in bl.currentIndex - 1 downTo 0) {
            val u = bl.getItemAtIndex(i).url
            if (u != null && u.startsWith("http") && !u.contains("/watch") && !u.contains("/shorts/")) {
                target = u; break
            }
        }
        if (target == null) target = "https://m.youtube.com/"

        val density = resources.displayMetrics.density
        val vidW = root.width
        val vidH = vidW * 9 / 16
        // The mini player is 58% of the shorter root side but at least 200 dp, in 16:9: on a 1080
        // × 2340 root at density 3 that is 626 × 352 px, a scale of 626 / 1080 ≈ 0.58.
        val minW = (min(root.width, root.height) * 0.58f).toInt().coerceAtLeast((200 * density).toInt())
        val minH = minW * 9 / 16
        val scale = minW.toFloat() / vidW

        // 1) 当前网页缩放成小窗（圆角裁剪）
        wv.evaluateJavascript("document.documentElement.classList.add('ytc-pip');window.scrollTo(0,0);", null)
        // The WebView keeps a full-width 16:9 layout and is scaled from its top-left corner, so
        // the page still lays out as a full-width player; placeMini moves it with translation.
        wv.layoutParams = FrameLayout.LayoutParams(vidW, vidH, Gravity.TOP or Gravity.START)
        wv.pivotX = 0f; wv.pivotY = 0f
        wv.scaleX = scale; wv.scaleY = scale
        wv.elevation = 16f
        wv.outlineProvider = MiniOutlineProvider(density, scale)
        wv.clipToOutline = true

        // 2) 主 webView：有 stash 就瞬切；没有就光标页新建叠在下面
        val s = stash
        // With a stash, that page is revealed, its videos paused, and if it was itself on a watch
        // page it is sent to the target; without one, a fresh page is built at index 0 beneath
        // every overlay and loads the target.
        if (s != null) { stash = null; s.visibility = View.VISIBLE; webView = s; pauseAllIn(s); if ((s.url ?: "").contains("/watch")) s.loadUrl(target) }
        else { webView = buildWebView(); root.addView(webView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); webView.loadUrl(target) }

        // 3) 外框叠在视频上方，3 个按钮
        val box = FrameLayout(this).apply { elevation = 17f }
        val tapLayer = View(this)
        box.addView(tapLayer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        fun btn(txt: String, gravity: Int, click: () -> Unit) {
            val b = TextView(this).apply {
                text = txt; setTextColor(Color.parseColor("#7DD3FC")); textSize = 15f; this.gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#CC0A1018")); setStroke((1 * density).toInt(), Color.parseColor("#8038BDF8")) }
                setOnClickListener { click() }
            }
            val sz = (30 * density).toInt()
            box.addView(b, FrameLayout.LayoutParams(sz, sz, gravity).apply { val m = (5 * density).toInt(); setMargins(m, m, m, m) })
        }
        btn("✕", Gravity.END or Gravity.TOP) { closeMini() }
        btn("⏯", Gravity.START or Gravity.BOTTOM) { runCmd("toggle") }
        btn("⤢", Gravity.START or Gravity.TOP) { expandMini() }

        // Inserted at the FAB's index, i.e. just below the FAB, so the menu button stays on top.
        root.addView(box, root.indexOfChild(fab), FrameLayout.LayoutParams(minW, minH, Gravity.TOP or Gravity.START))
        // Starts 10 dp from the right and 70 dp above the bottom; placeMini clamps it inside the
        // root.
        val startX = (root.width - minW - 10 * density); val startY = (root.height - minH - 70 * density)
        placeMini(box, wv, startX, startY, minW, minH)

        // The Ref holders carry the drag offset, start point and moved flag between touch events.
        tapLayer.setOnTouchListener(MiniTouchListener(Ref.FloatRef(), box, Ref.FloatRef(), Ref.FloatRef(), Ref.FloatRef(),
            Ref.BooleanRef(), density, this, minW, minH, wv))

        miniBox = box; mini = wv
        applyCfg()
        runCmd("want:1")
        // 700 ms later, and only if this same mini player is still open, a paused video is started
        // again.
        ui.postDelayed({ if (mini === wv) wv.evaluateJavascript("(function(){var v=document.querySelector('video');if(v&&v.paused)v.play();})()", null) }, 700)
    }

    fun expandMini() {
        // The mini page becomes the full-screen webView. With no stash the current main page is
        // hidden as the stash, so closing the player returns there; if a stash already exists the
        // current main page is destroyed, keeping at most one hidden page.
        val wv = mini ?: return
        mini = null; miniBox?.let { root.removeView(it) }; miniBox = null
        if (stash == null) { webView.visibility = View.INVISIBLE; stash = webView }
        else { root.removeView(webView); try { webView.destroy() } catch (_: Exception) {} }
        wv.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        wv.scaleX = 1f; wv.scaleY = 1f; wv.translationX = 0f; wv.translationY = 0f; wv.elevation = 0f
        // Restores the default outline and removes the rounded clipping used while small.
        wv.clipToOutline = false; wv.outlineProvider = ViewOutlineProvider.BACKGROUND
        webView = wv
        wv.evaluateJavascript("document.documentElement.classList.remove('ytc-pip');", null)
    }

    fun closeMini(dead: Boolean = false) {
        // dead = true comes from the renderer-crash path, where the view is already destroyed, so
        // no script runs and no removal is scheduled; otherwise the page is paused first and
        // removed and destroyed 300 ms later.
        val wv = mini ?: return
        mini = null; miniBox?.let { root.removeView(it) }; miniBox = null
        if (!dead) {
            // 先让页面暂停，稍后再移除并销毁小窗
            try { wv.evaluateJavascript("window.__ytcCmd&&window.__ytcCmd('pause');", null) } catch (_: Exception) {}
            ui.postDelayed({ try { root.removeView(wv); wv.destroy() } catch (_: Exception) {} }, 300)
        }
        isPlaying = false; videoId = ""; keepScreenOn(false)
        MediaService.state = MediaService.state.copy(false)
        MediaService.refresh(this, true)
        stopService(Intent(this, MediaService::class.java))
    }

    // ── 网页重建 ──────────────────────────────────────────────
    private fun recreateWebView(dead: Boolean = false) {
        // After a renderer crash only lastUrl is used; otherwise the live URL is kept when it is
        // http(s), else lastUrl.
        val url = if (dead) lastUrl else (runCatching { webView.url }.getOrNull()?.takeIf { it.startsWith("http") } ?: lastUrl)
        // A fullscreen custom view belongs to the old view, so it is removed and the normal layout
        // restored before the swap.
        customView?.let { v ->
            val parent = v.parent as? ViewGroup
            parent?.removeView(v)
            customView = null
            customViewCallback = null
            setButtons(View.VISIBLE)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        val old = webView
        try { root.removeView(old) } catch (_: Exception) {}
        // After a crash the old view was already destroyed in onRenderProcessGone, so only the
        // live case destroys it here.
        if (!dead) try { old.destroy() } catch (_: Exception) {}
        webView = buildWebView()
        // The new page goes to index 0, beneath every overlay.
        root.addView(webView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        webView.loadUrl(url)
    }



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
            // "f6=400&f2=8000000" becomes {f6=400, f2=8000000}; pieces without '=' are dropped.
            if ('=' in kv) fields[kv.substringBefore('=')] = kv.substringAfter('=')
        }
        // Snapshot compared below, so an unchanged cookie is never rewritten and the caller knows
        // whether to reload.
        val originalNv = fields.toString()
        if (Prefs.b("force_dark") && "f6" !in fields) fields["f6"] = "400"
        // f2 is removed only when it holds exactly the value set here, so any other f2 value is
        // left alone.
        if (Prefs.b("restricted") || Prefs.islamic()) fields["f2"] = "8000000"
        else if (fields["f2"] == "8000000") fields.remove("f2")

        // Example: old PREF "f6=400" with restricted on gains f2, the strings differ, and the new
        // cookie is written.
        if (fields.toString() == originalNv) return false
        val nv = fields.entries.joinToString("&", transform = CookieEntryFormatter)
        val dom = "domain=.youtube.com"
        val opts = "path=/; max-age=31536000; secure"

        // Written for the .youtube.com domain with a one-year max-age and secure flag, then
        // flushed to storage; the true return makes resumeWork reload the page.
        cm.setCookie("https://.youtube.com", "PREF=$nv; $dom; $opts")
        cm.flush()
        return true
    }


    private fun watchNetwork() {
        // Initial state from the active network; the callback then flips metered when NOT_METERED
        // changes and posts applyCfg, since the callback does not run on the main thread.
        val cm = getSystemService(ConnectivityManager::class.java)
        metered = try { cm.isActiveNetworkMetered } catch (_: Exception) { false }
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                    val m = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    if (m != metered) {
                        metered = m
                        ui.post { applyCfg() }
                    }
                }
            })
        } catch (_: Exception) { }
    }

    /** The config script used both by inject and by applyCfg. */
    private fun cfgJs(): String {
        // Most values are prefs read fresh on every call; loop, sleepEnd, bgLow, autoPlay, pip and
        // queueLen come from runtime state. JSONObject.toString yields a JSON literal, so lists
        // and strings embed as valid script.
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
        // Metered networks use the "quality_data" pref, others "quality_wifi".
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
        c.put("bgLow", bgLow && Prefs.b("bg_low_quality"))
        c.put(
            "history",
            Prefs.b("history")
        )
        c.put(
            "queueLen",
            Prefs.queue().length()
        )
        // True only until the deadline, so config sent more than 25 s after autoPlaySearch reports
        // false.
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
            // Prayer data errors are swallowed so the rest of the config still reaches the page.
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
        // Sent to the main page and to the mini player; __ytcApply is called only if the page
        // defined it. Errors, including an uninitialised webView, are swallowed, so this is
        // callable at any time.
        try {
            val js = cfgJs() + "window.__ytcApply&&window.__ytcApply();"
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
        // Posted, so callable from any thread; the command is quoted with JSONObject.quote, e.g.
        // "seekrel:-10" arrives as a JS string literal.
        try {
            if (!::webView.isInitialized) return@post
            mediaView().evaluateJavascript(
                "window.__ytcCmd&&window.__ytcCmd(${JSONObject.quote(c)});",
                null
            )
        } catch (_: Exception) { }
    }

    /**
     * Posted, so callable from the bridge thread; returns the post result, which the bridge's
     * toast passes back to the page.
     */
    fun toast(s: String) = ui.post { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }


    private fun wakeFab() {
        // Each touch cancels the pending dim and any running fade, restores 95% opacity and
        // restarts the 3.5 s timer.
        ui.removeCallbacks(
            fadeFab
        ); fab.animate().cancel(); fab.alpha = 0.95f
        ui.postDelayed(fadeFab, 3500)
    }

    private fun setupFab() {
        val d = resources.displayMetrics.density
        // 38 dp button; its position is set in root.post because the root has no size before
        // layout.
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
            val sx = Prefs.sp.getFloat("fab_x", -1f)
            val sy = Prefs.sp.getFloat(
                "fab_y", -1f
            )
            // A saved position is clamped into the current bounds (after a rotation, say); the
            // default is 10 dp from the right and 150 dp above the bottom.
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
        // A move over 12 dp from the touch-down point on either axis turns the gesture into a
        // drag; a drag snaps to the nearer side and is saved, while a plain tap opens the menu.
        fab.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    wakeFab(); dx = v.x - e.rawX; dy = v.y - e.rawY
                    sx0 = e.rawX; sy0 = e.rawY; moved = false
                }

                MotionEvent.ACTION_MOVE -> {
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
                        // Snap side by centre: on a 1080 px root, a button centred at x 400 goes
                        // left to 6 dp, one at 700 to the right edge minus 6 dp.
                        val left = v.x + v.width / 2 < root.width / 2
                        v.x = if (left) 6 * d else root.width - v.width - 6 * d
                        Prefs.sp.edit().putFloat(
                            "fab_x", v.x
                        ).putFloat("fab_y", v.y).apply()
                    } else showMenu(v)
                    wakeFab()
                }
            }
            true
        }
        wakeFab()
    }

    /** Tint the FAB by mode: incognito, Islamic or default. */
    private fun tintFab() {
        // Called from resumeWork, so colour changes from the settings screen show on return.
        val incog =
            Prefs.b("incognito")
        val colors =
            when {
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


    // ---------- Main menu sheet ----------
    private fun showMenu(anchor: View) {
        // rich means a video id is known from onState; the download, popup and save tiles and the
        // channel row depend on it.
        val u = Uri.parse(currentUrl())
        val list = u.getQueryParameter("list"); val rich = videoId.isNotEmpty()
        val q = if (metered) "quality_data" else "quality_wifi"
        val qa = QS.firstOrNull { it.first == Prefs.s(q) }?.second ?: "Auto"
        // Minutes left round up: a deadline 869,999 ms away gives 869999 / 60000 = 14, plus 1 =
        // "15 min".
        val sl = if (sleepAt > 0) "${((sleepAt - System.currentTimeMillis())/60000)+1} min" else if (sleepEnd) "Video shesh" else "Bondho"
        val sh = Sheet(this)
        val who = accountName()
        sh.header("CalmeLix",
            if (who != null) "👤 $who · Ad-free" else "Ad-free · Background play · Premium",
            if (Prefs.b("incognito")) "Incognito" else if (Prefs.islamic()) "☪ Islamic" else "Premium")
        val tiles = mutableListOf<Sheet.Tile>()
        if (rich) tiles.add(Sheet.Tile("⬇","Download",onClick={startDownload()}))
        if (rich) tiles.add(Sheet.Tile("▣","Popup",onClick={enterPip(true)}))
        tiles.add(Sheet.Tile("🎧","Audio mode",Prefs.b("audio_only"),onClick={menuAction(20)}))
        tiles.add(Sheet.Tile("🔁","Loop",loop,onClick={menuAction(4)}))
        tiles.add(Sheet.Tile("🎤","Voice",onClick={startVoice()}))
        tiles.add(Sheet.Tile("😴","Sleep",(sleepAt>0||sleepEnd),onClick={sleepSheet()}))
        tiles.add(Sheet.Tile("🔒","Lock",onClick={lockScreen()}))
        if (rich) tiles.add(Sheet.Tile("➕","Save",onClick={saveSheet()}))
        if (!rich) tiles.add(Sheet.Tile("📚","Library",onClick={openLocal("library")}))
        sh.grid(tiles)
        // --- playback ---
        sh.section("Playback")
        sh.row("⏩","Speed",Prefs.s("speed")+"x") { speedSheet() }
        sh.row("🎞","Quality (${if (metered) "data" else "WiFi"})",qa) { qualitySheet(q) }
        sh.row("⏱","Sleep timer",sl) { sleepSheet() }
        val qc = Prefs.queue().length()
        // Shown only when the queue holds items.
        if (qc>0) sh.row("⏭","Queue-r porer video","$qc ta",onClick={playNextInQueue()})
        // Offered only when the current URL carries a "list" parameter.
        if (!list.isNullOrEmpty()) sh.row("⬇","Pura playlist download",onClick={playlistDownload(currentUrl())})
        if (rich) sh.row("📺","Channel","Subscribe / Block",onClick={channelSheet()})
        // --- library & app ---
        sh.section("Library").newCard()
        if (Prefs.islamic()) sh.row("☪","Namaz · Tasbih · Qibla") { openLocal("islamic") }
        sh.row("📚","Library","History · Playlist") { openLocal("library") }
        sh.row("📰","Subscriptions feed") { openLocal("subs") }
        sh.row("📁","Downloads") { openLocal("downloads") }
        sh.section("App").newCard()
        val pu = Updater.pending(); if (pu!=null) sh.row("⬆","Update ache: ${pu.name}","Update",onClick={updateSheet()})
        sh.row("👤",if (who != null) "Google account" else "Google account diye login","${if (who != null) who else "Login"}") { accountSheet() }
        sh.row("⚙","Settings") { openLocal("settings") }
        sh.row("🌐","CalmeLix website","maker-site.example") { openSite() }
        sh.row("⟳","Reload") { webView.reload() }
        sh.footer("CalmeLix 7.4 · maker-site.example-er ekta free product") { openSite() }
        sh.show()
    }
    /**
     * Action 20 flips audio_only, stored as the string "true" or "false"; action 4 flips the
     * in-memory loop. Both re-apply config to the page.
     */
    private fun menuAction(id:Int){ when(id){
        20 -> { val on=!Prefs.b("audio_only"); Prefs.set("audio_only",on.toString()); applyCfg(); toast(if(on)"Audio mode chalu: video lukano, 144p — data prai 80-90% kom" else "Audio mode bondho") }
        4 -> { loop=!loop; applyCfg(); toast(if(loop)"Loop chalu" else "Loop bondho") } } }
    /**
     * The chosen speed is stored as its string, so it stays across videos and is ticked by exact
     * match.
     */
    private fun speedSheet(){
        val sh=Sheet(this).header("Speed","Protiti video-te mone thakbe")
        for(s in SPEEDS) sh.row("⏩","${s}x",checked=Prefs.s("speed")==s,onClick={Prefs.set("speed",s);toast("Speed "+s+"x");applyCfg()})
        sh.show() }
    /**
     * key is the metered or WiFi quality pref chosen by showMenu, so the sheet edits only the
     * current network's setting.
     */
    private fun qualitySheet(key:String){
        val sh=Sheet(this).header("Quality",if(metered)"Mobile data-r jonno" else "WiFi-r jonno")
        for((v,label) in QS) sh.row("🎞",label,checked=Prefs.s(key)==v,onClick={Prefs.set(key,v);toast("Quality: $label");applyCfg()})
        sh.show() }
    // sleep codes: 300 = off, 301.. = preset minutes by index, 310 = end of current video
    private fun sleepSheet(){
        // Preset index i becomes code 301 + i: 15 min is 301 and 45 min is 303; setSleep maps it
        // back.
        val sh=Sheet(this).header("Sleep timer","Shomoy hole video theme jabe")
        sh.row("⏹","Bondho",checked=(sleepAt==0L&&!sleepEnd),onClick={setSleep(300)})
        for((i,m) in listOf(15,30,45,60,90).withIndex()) sh.row("⏱","$m minute",onClick={setSleep(i+301)})
        sh.row("🎬","Ei video shesh hole",checked=sleepEnd,onClick={setSleep(310)})
        sh.show() }
    /**
     * Codes 500 to 503 are resolved by saveVideo after saveCurrent reads the title and channel.
     */
    private fun saveSheet(){
        Sheet(this).header("Save",if(title.isEmpty())"Ei video" else title)
            .row("🕒","Watch later-e rakho",onClick={saveCurrent(500)})
            .row("📂","Playlist-e add koro",onClick={saveCurrent(501)})
            .row("⏭","Er pore cholbe (play next)",onClick={saveCurrent(502)})
            .row("📋","Queue-r shesh-e add koro",onClick={saveCurrent(503)})
            .show() }
    private fun channelSheet(){
        Sheet(this).header("Channel","Account chhara subscribe")
            .row("🔔","Subscribe",onClick={channelAction(true)})
            .row("🚫","Ei channel block koro",onClick={channelAction(false)})
            .show() }



    fun showUpdateBadge() {
        // Returns when no update is pending, a pill is already shown, the activity is finishing,
        // in PiP, or the splash is still up.
        val info = Updater.pending() ?: return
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
        // The pill slides down from 120 dp above its place and hides itself after 9 s unless
        // tapped.
        pill.translationY = -120 * d
        pill.animate().translationY(0f).setDuration(350).start()
        updPill = pill
        ui.postDelayed({ hidePill() }, 9000)
    }

    private fun hidePill() {
        // Idempotent: the field is cleared first, so the 9 s timer and a tap cannot remove it
        // twice.
        val pill = updPill ?: return
        updPill = null
        pill.animate().translationY(-140 * resources.displayMetrics.density).setDuration(250)
            .withEndAction { try { root.removeView(pill) } catch (_: Exception) {} }.start()
    }

    fun updateSheet() {
        // With no pending update this starts a check instead; its callback posts a toast and
        // reopens the sheet only if the check found one.
        val u = Updater.pending()
        if (u == null) {
            toast("Update khuja hocche…")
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
            // At most six non-blank lines of release notes, each with a leading "-" stripped.
            u.notes.split("\n").filter { it.isNotBlank() }.take(6).forEach {
                sh.benefit("✦", it.trim().removePrefix("-").trim(), "")
            }
        }
        sh.button("⬆  Ekhon update korun", true) { runUpdate(u) }
        sh.button("Website theke namano", false) { openSite() }
        sh.footer("Update-e apnar setting, download, history shob thakbe")
        sh.show()
    }

    /**
     * A non-cancellable dialog shows progress, a negative value meaning unknown; when the download
     * completes the dialog closes on the UI thread, the installer opens, and the stored pending
     * update and pill reference are cleared.
     */
    private fun runUpdate(u: Updater.Info) {
        val pd = AlertDialog.Builder(this)
            .setTitle("CalmeLix ${u.name}")
            .setMessage("Download hocche…")
            .setCancelable(false)
            .create()
        try { pd.show() } catch (_: Exception) {}
        SelfUpdate.start(this, u, { pd.setMessage(if (it >= 0) "Download hocche… $it%" else "Download hocche…") }, { result ->
            runOnUiThread {
                pd.dismiss()
                Updater.openInstaller(this, result)
                Prefs.set("app_update_json", "")
                updPill = null
            }
        })
    }

    private fun openSite() {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/calmelix"))) } catch (_: Exception) {}
    }

    /**
     * Signed in means the YouTube cookie string contains SAPISID or LOGIN_INFO; then the saved
     * "acct_name" is returned, or a placeholder when it is blank. Returns null otherwise.
     */
    private fun accountName(): String? {
        // SAPISID ba LOGIN_INFO cookie thakle login kora dhora hoy
        val cm = try { CookieManager.getInstance().getCookie("https://m.youtube.com") } catch (_: Exception) { null }
        if (cm == null || (!cm.contains("SAPISID") && !cm.contains("LOGIN_INFO"))) return null
        return Prefs.sp.getString("acct_name", null)?.takeIf { it.isNotBlank() } ?: "Login kora"
    }

    fun startLogin() {
        // The hidden page and the mini player are closed so sign-in happens in the one remaining
        // page.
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
                webView.loadUrl("https://accounts.google.com/AddSession?service=youtube&continue=" +
                        Uri.encode("https://m.youtube.com/"))
            }
            sh.row("🚪", "Logout") {
                // Removes every cookie in the WebView store, not only YouTube's; once that
                // finishes they are flushed, the stored name cleared and home reloaded.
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


    // Video save/queue — page theke title + channel niye save kore
    private fun saveCurrent(action: Int) {
        // The id is captured before the async page query, so a later video change does not alter
        // what is saved; no video means nothing happens.
        val id = videoId.ifEmpty { return }
        webView.evaluateJavascript(
            "JSON.stringify([document.title, (document.querySelector('.slim-owner-channel-name')||{}).textContent||''])"
        ) { res ->
            var t = title; var ch = ""
            try {
                // The callback gets the script's string JSON-encoded once more, so wrapping it in
                // [ ] and reading element 0 unescapes it to the array text, which is then parsed.
                // On any failure the stored title and an empty channel are used.
                val a = JSONArray("[$res]").getString(0).let { JSONArray(it) }
                t = a.getString(0).removeSuffix(" - YouTube")
                ch = a.getString(1).trim()
            } catch (_: Exception) {}
            saveVideo(action, id, t, ch)
        }
    }

    /**
     * 500 watch later, 501 pick a playlist, 502 play next, 503 append to the queue; queue changes
     * re-apply config so the page's queueLen stays current.
     */
    private fun saveVideo(action: Int, id: String, t: String, ch: String) {
        when (action) {
            500 -> toast(if (Prefs.addToPlaylist(0, id, t, ch)) "Watch later-e rakha holo" else "Already Watch later-e ache")
            501 -> pickPlaylist(id, t, ch)
            502 -> { Prefs.enqueue(id, t, ch, next = true); applyCfg(); toast("Ei video-r pore cholbe") }
            503 -> { Prefs.enqueue(id, t, ch, next = false); applyCfg(); toast("Queue-te add holo (${Prefs.queue().length()} ta)") }
        }
    }

    /**
     * The last option, index pls.length(), creates a playlist; a blank name creates nothing.
     */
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
                            if (n.isNotEmpty()) { val idx = Prefs.createPlaylist(n); Prefs.addToPlaylist(idx, id, t, ch); toast("\"$n\" playlist-e add holo") }
                        }.setNegativeButton("Bad din", null).also { showSafe(it) }
                }
            }.setNegativeButton("Bad din", null).also { showSafe(it) }
    }

    /**
     * Pops the head of the queue and plays it through playUrl; returns false with a toast when
     * empty. Config is re-applied 1.5 s later to update the page's queue length.
     */
    private fun playNextInQueue(): Boolean {
        val next = Prefs.popQueue() ?: return false.also { toast("Queue khali") }
        playUrl("https://m.youtube.com/watch?v=${next.optString("id")}")
        val left = Prefs.queue().length()
        toast("Queue: ${next.optString("title").take(40)}" + if (left > 0) " ($left ta baki)" else "")
        ui.postDelayed({ applyCfg() }, 1500)
        return true
    }

    /**
     * The page's item menu maps each position to the same codes saveSheet uses, plus a direct
     * download of that id.
     */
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
            }.also { showSafe(it) }
    }


    // mic button-er look
    internal fun micLook(st: HandsFree.State) {
        // The state is recorded before the null check, so it is kept even when the mic button was
        // never built.
        micState = st
        val m = mic ?: return
        val d = resources.displayMetrics.density
        val (bg, ic) = when (st) {
            HandsFree.State.OFF        -> "#E6111827" to "#8B5CF6"
            HandsFree.State.LISTENING  -> "#E6064E3B" to "#10B981"
            HandsFree.State.HEARING    -> "#E610B981" to "#A7F3D0"
            HandsFree.State.UNAVAILABLE -> "#E63F1D1D" to "#EF4444"
        }
        m.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor(bg)); setStroke((2 * d).toInt(), Color.parseColor(ic)) }
        m.alpha = 1f
    }

    /**
     * All four must hold: the pref is on, the screen is not locked, the app is not in PiP, and the
     * microphone is granted.
     */
    private fun handsFreeShouldRun(): Boolean =
        Prefs.b("handsfree") && !locked && !inPip &&
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Single place that starts or stops listening from current state; called after unlock, PiP
     * exit, permission results, resume and the 20 s page-audio pause.
     */
    private fun syncHandsFree() {
        if (!::webView.isInitialized) return
        if (handsFreeShouldRun()) handsFree.start() else handsFree.stop()
    }



    private fun toggleHandsFree() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC); return
        }
        if (!handsFree.available()) {
            toast("Ei phone-e voice nei: Play Store theke Google app install/update korun")
            micLook(HandsFree.State.UNAVAILABLE); return
        }
        val on = !Prefs.b("handsfree")
        Prefs.set("handsfree", on.toString())
        syncHandsFree()
        toast(if (on) "\uD83C\uDFA4 Hands-free chalu: bolun \"ইউটিউব, ... চালাও\""
              else "\uD83C\uDFA4 Hands-free bondho")
    }

    /**
     * The mic button shows only when visibility is requested and the "mic_button" pref is on; the
     * FAB check covers calls before setupFab.
     */
    private fun setButtons(v: Int) {
        if (::fab.isInitialized) fab.visibility = v
        mic?.visibility = if (v == View.VISIBLE && Prefs.b("mic_button")) View.VISIBLE else View.GONE
    }

    // ── Floating always-on voice button (drag, tap = listen, long-press = lang) ──
    private fun setupMic() {
        // Same drag-and-snap handling as the FAB, plus a 650 ms long press that toggles the
        // recognition language; the long press sets moved so the release does not also start
        // listening.
        val dp = resources.displayMetrics.density
        val size = (44 * dp).toInt()
        val tv = TextView(this).apply {
            text = "\uD83C\uDFA4"; textSize = 19f; gravity = Gravity.CENTER; elevation = 10f
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#E6111827"))
                setStroke((1.5f * dp).toInt(), Color.parseColor("#8B5CF6"))
            }
            contentDescription = "Voice command"
        }
        root.addView(tv, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.START))
        mic = tv
        root.post {
            val sx = Prefs.sp.getFloat("mic_x", -1f); val sy = Prefs.sp.getFloat("mic_y", -1f)
            // Without a saved position the mic sits 10 dp from the left, 150 dp above the bottom.
            tv.x = if (sx >= 0) sx.coerceIn(0f, (root.width - size).toFloat()) else 10 * dp
            tv.y = if (sy >= 0) sy.coerceIn(0f, (root.height - size).toFloat())
                   else (root.height - size - 150 * dp)
        }
        tv.setOnTouchListener(object : View.OnTouchListener {
            var dx = 0f; var dy = 0f; var sx = 0f; var sy = 0f; var moved = false; var downAt = 0L
            val longPress = Runnable {
                moved = true
                // Anything other than "en-US", including an empty value, switches to "en-US";
                // "en-US" switches back to "bn-BD".
                val en = Prefs.s("voice_lang") != "en-US"
                Prefs.set("voice_lang", if (en) "en-US" else "bn-BD")
                toast(if (en) "\uD83C\uDFA4 Voice: English" else "\uD83C\uDFA4 Voice: বাংলা")
            }
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        dx = v.x - e.rawX; dy = v.y - e.rawY; sx = e.rawX; sy = e.rawY
                        moved = false; downAt = System.currentTimeMillis()
                        ui.postDelayed(longPress, 650)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (Math.abs(e.rawX - sx) > 12 * dp || Math.abs(e.rawY - sy) > 12 * dp) {
                            moved = true; ui.removeCallbacks(longPress)
                        }
                        if (moved) {
                            v.x = (e.rawX + dx).coerceIn(0f, (root.width - v.width).toFloat())
                            v.y = (e.rawY + dy).coerceIn(0f, (root.height - v.height).toFloat())
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        ui.removeCallbacks(longPress)
                        if (moved) { // snap to nearest edge
                            val mid = root.width / 2
                            v.x = if (v.x + v.width / 2 < mid) 6 * dp else (root.width - v.width - 6 * dp)
                            Prefs.sp.edit().putFloat("mic_x", v.x).putFloat("mic_y", v.y).apply()
                        } else startVoice()
                    }
                    MotionEvent.ACTION_CANCEL -> ui.removeCallbacks(longPress)
                }
                return true
            }
        })
        setButtons(View.VISIBLE)
    }

    private fun startVoice() {
        // Listening stops so the recognizer can use the microphone, and a playing video is paused
        // with voiceWasPlaying remembering it; the result returns in onActivityResult. If no
        // recognizer exists, playback resumes.
        handsFree.stop()
        val lang = Prefs.s("voice_lang").ifEmpty { "bn-BD" }
        voiceWasPlaying = isPlaying
        if (isPlaying) runCmd("pause")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, if (lang == "bn-BD")
                "বলুন: থামো, পরের ভিডিও, সূরা রহমান চালাও…"
            else "Say: pause, next video, surah Rahman…")
        try { startActivityForResult(intent, REQ_VOICE) }
        catch (e: Exception) {
            if (voiceWasPlaying) runCmd("play")
            toast("Ei phone-e voice nei: Play Store theke Google app install/update korun")
        }
    }

    /**
     * resume starts as voiceWasPlaying; commands that change what plays clear it, while seek,
     * volume, mute, speed, prayer, sleep and unknown phrases leave it so playback restarts 300 ms
     * later.
     */
    internal fun handleVoice(text: String) {
        val a = VoiceCmd.parse(text)
        var resume = voiceWasPlaying
        fun say(reply: String) = toast("\uD83C\uDFA4 $reply")
        when (a) {
            is VoiceCmd.Action.Pause -> { runCmd("pause"); say("Thamano holo"); resume = false }
            is VoiceCmd.Action.Play  -> { runCmd("play"); say("Cholche"); resume = false }
            is VoiceCmd.Action.Next  -> { if (Prefs.queue().length() > 0) playNextInQueue() else runCmd("next"); say("Porer video"); resume = false }
            is VoiceCmd.Action.Prev  -> { if (webView.canGoBack()) webView.goBack(); say("Ager video"); resume = false }
            is VoiceCmd.Action.Seek  -> { runCmd("seekrel:${a.sec}"); say(if (a.sec < 0) "${-a.sec} second pichone" else "${a.sec} second samne") }
            is VoiceCmd.Action.VolUp -> say("Awaj ${changeVolume(0.2f)}%")
            is VoiceCmd.Action.VolDown -> say("Awaj ${changeVolume(-0.2f)}%")
            is VoiceCmd.Action.Mute -> { getSystemService(AudioManager::class.java)
                .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0); say("Mute/unmute") }
            is VoiceCmd.Action.Speed -> {
                // Rounded to the nearest 0.25 and clamped to 0.25..3: 1.3 gives round(5.2) / 4 =
                // 1.25.
                val v = (Math.round(a.v * 4) / 4f).coerceIn(0.25f, 3.0f)
                // Whole speeds are stored without ".0", e.g. 2.0 becomes "2", so they match SPEEDS
                // in speedSheet.
                val s = if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString()
                Prefs.set("speed", s); applyCfg(); say("Speed ${s}x")
            }
            is VoiceCmd.Action.Mode -> { Prefs.set("mode", if (a.islamic) "islamic" else "general")
                resumeWork(); resume = false }
            is VoiceCmd.Action.Surah -> { autoPlaySearch(a.canonical?.let { "surah $it tilawat" } ?: "সূরা ${a.spoken} তিলাওয়াত")
                say(a.canonical?.let { "Surah $it chalu hocche" } ?: "\"${a.spoken}\" khoja hocche"); resume = false }
            is VoiceCmd.Action.Prayer -> { answerPrayer(); }
            is VoiceCmd.Action.Search -> { if (a.play) { autoPlaySearch(a.q); say("\"${a.q}\" chalu hocche") }
                            else { webView.loadUrl("https://m.youtube.com/results?search_query=${Uri.encode(a.q)}")
                                say("\"${a.q}\" khoja hocche") }; resume = false }
            is VoiceCmd.Action.Download -> { startDownload(); resume = false }
            is VoiceCmd.Action.Sleep -> { sleepFor(a.min); say("${a.min} minute por bondho hobe") }
            is VoiceCmd.Action.Popup -> {
                // Playback is resumed before PiP is requested, and resume is then cleared so it is
                // not started twice.
                if (resume) runCmd("play"); enterPip(manual = true); resume = false
            }
            is VoiceCmd.Action.Home  -> { webView.loadUrl("https://m.youtube.com/"); resume = false }
            is VoiceCmd.Action.Open  -> { openLocal(a.page); resume = false }
            is VoiceCmd.Action.Unknown -> say("Bujhte parini: \"$text\"")
        }
        if (resume) ui.postDelayed({ runCmd("play") }, 300)
    }

    // Loads the YouTube search results for q and opens a 25 s auto-play window.
    private fun autoPlaySearch(q: String) {
        // Results load in the main page: a player tab is closed first when no mini player is open.
        // The 25 s window tells the page to auto-play a result.
        autoPlayUntil = System.currentTimeMillis() + 25_000
        if (stash != null && mini == null) closePlayer()
        webView.loadUrl("https://m.youtube.com/results?search_query=${Uri.encode(q)}")
    }

    // Bengali when the TTS engine has it; English fallback.
    private fun speak(bn: String, en: String) {
        // The engine is created on first use and speaks from its init callback once ready; Bengali
        // is used only when the engine reports it available, otherwise the English text.
        // QUEUE_FLUSH replaces anything still being spoken.
        fun go(bnTxt: String, enTxt: String) {
            val t = tts ?: return
            val bnOk = t.isLanguageAvailable(Locale("bn", "BD")) >= TextToSpeech.LANG_AVAILABLE
            t.language = if (bnOk) Locale("bn", "BD") else Locale.US
            t.speak(if (bnOk) bnTxt else enTxt, TextToSpeech.QUEUE_FLUSH, null, "calmelix")
        }
        if (ttsReady) go(bn, en)
        else tts = TextToSpeech(this) { s -> if (s == TextToSpeech.SUCCESS) { ttsReady = true; go(bn, en) } }
    }

    // Shows and speaks the next prayer time from Prayer.nextInfo().
    private fun answerPrayer() {
        // Treats mins as minutes of the day and inMin as minutes until the prayer: mins 785 gives
        // 13:05, shown as 1 with the 12..15 period word; inMin 75 gives 1 hour 15. id indexes the
        // five names.
        val info = try { Prayer.nextInfo() } catch (_: Exception) { null } ?: return
        val (id, mins, inMin) = info
        val names = arrayOf("ফজর", "যোহর", "আসর", "মাগরিব", "এশা")
        val h = mins / 60; val mm = mins % 60
        val h12 = ((h % 12).let { if (it == 0) 12 else it })
        val period = when (h) { in 4..11 -> "সকাল"; in 12..15 -> "দুপুর"; in 16..17 -> "বিকেল"; in 18..19 -> "সন্ধ্যা"; else -> "রাত" }
        // Each digit is swapped for the Bengali digit at the same offset from '0', e.g. 15 becomes
        // "১৫".
        fun bnNum(i: Int) = i.toString().map { "০১২৩৪৫৬৭৮৯"[it - '0'] }.joinToString("")
        val inTxtHrs = if (inMin >= 60) "${bnNum(inMin / 60)} ঘণ্টা ${bnNum(inMin % 60)} মিনিট" else "${bnNum(inMin)} মিনিট"
        val bn = "পরের নামাজ ${names[id]}, ${period} ${bnNum(h12)}টা ${bnNum(mm)} মিনিটে। আর $inTxtHrs বাকি।"
        val en = "Next prayer is ${Prayer.name(id)} at ${Prayer.fmt(mins)}, in ${if (inMin >= 60) "${inMin / 60} hour ${inMin % 60}" else "$inMin"} minutes."
        showSafe(AlertDialog.Builder(this).setTitle("\uD83D\uDD4C ${Prayer.name(id)} · ${Prayer.fmt(mins)}").setMessage("$bn\n\n${Prayer.city()}").setPositiveButton("Thik ache", null))
        speak(bn, en)
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The clipboard is read 400 ms after the window regains focus, and never while locked.
        if (hasFocus && ::webView.isInitialized && !locked) ui.postDelayed({ checkClipboard() }, 400)
    }

    private fun checkClipboard() {
        // Needs the clip_open pref and no PiP. The first YouTube watch, Shorts, playlist or
        // youtu.be link in the clip is offered once: links equal to the last one in memory or
        // prefs are skipped.
        if (!Prefs.b("clip_open") || inPip) return
        val text = try {
            val cm = getSystemService(ClipboardManager::class.java)
            cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
        } catch (e: Exception) {
            null
        } ?: return
        val link = Regex("""https?://(?:www\.|m\.)?(?:youtube\.com/(?:watch\?v=|shorts/|playlist\?list=)|youtu\.be/)[\w\-?=&%.]+""").find(text)?.value ?: return
        if (link == lastClip || link == Prefs.sp.getString("last_clip", "")) return
        lastClip = link
        Prefs.sp.edit().putString("last_clip", link).apply()
        // Skip the prompt when the copied video is already open
        val current = webView.url ?: ""
        val id = Regex("""(?:v=|youtu\.be/|shorts/)([\w-]{11})""").find(link)?.groupValues?.get(1)
        // If the current page already contains the link's 11-character id, nothing is shown.
        if (id != null && current.contains(id)) return
        showSafe(AlertDialog.Builder(this).setTitle("📋 Copy kora video").setMessage("Apni ekta YouTube link copy korechen. Ekhon kholben?\n\n" + link.take(80)).setPositiveButton("Kholo") { _, _ -> webView.loadUrl(toMobileUrl(link)) }.setNegativeButton("Na", null))
    }

    private fun checkPrayer() {
        // Called from onState0 on the bridge thread while playing; needs Islamic mode and
        // prayer_pause. The key makes each prayer pause playback once a day, and the notification
        // (fixed id 4040) is posted on the UI thread on its own channel.
        if (!Prefs.islamic() || !Prefs.b("prayer_pause")) return
        val name = try { Prayer.startingNow() } catch (e: Exception) { null } ?: return
        val today = java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(java.util.Date()) + name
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
        // A full-screen layer at elevation 30 eats every touch; only its lock icon reacts, a long
        // press unlocking. Hands-free stops, and onBackPressed refuses while locked.
        if (locked) return
        locked = true
        val dp = resources.displayMetrics.density
        val block = FrameLayout(this).apply { isClickable = true; isFocusable = true; elevation = 30f; setOnTouchListener { _, _ -> true } }
        val hint = TextView(this).apply {
            text = "🔒"
            textSize = 22f
            gravity = Gravity.CENTER
            alpha = 0.55f
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#99000000")) }
            setOnLongClickListener { unlockScreen(); true }
            setOnClickListener { toast("Unlock korte 🔒 lomba chap din") }
        }
        val size = (48 * dp).toInt()
        block.addView(hint, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = (40 * dp).toInt() })
        root.addView(block, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        lockView = block
        setButtons(View.GONE)
        handsFree.stop()
        toast("Screen lock: video cholbe, kintu tap kaj korbe na. Unlock: 🔒 lomba chap.")
    }

    private fun unlockScreen() {
        // Undoes lockScreen; hands-free comes back only if handsFreeShouldRun now holds.
        lockView?.let { root.removeView(it) }
        lockView = null
        locked = false
        setButtons(View.VISIBLE)
        syncHandsFree()
        toast("Unlock hoyeche")
    }

    // 300 turns the timer off, 310 stops after the current video, 301..305 pick a duration
    private fun setSleep(id: Int) {
        // Any earlier timer and the minute tick are cancelled first, text-to-speech and hands-free
        // are stopped, and presets map by index: 302 gives listOf(...)[1] = 30 minutes. The tick
        // restarts so the shown minutes follow the new deadline.
        ui.removeCallbacks(sleepRunnable)
        ui.removeCallbacks(minuteTick)
        try { tts?.shutdown() } catch (e: Exception) { }; tts = null; ttsReady = false  // a shut-down engine speaks no more
        try { handsFree.stop() } catch (e: Exception) { }
        sleepAt = 0
        sleepEnd = false
        when (id) {
            300 -> toast("Sleep timer bondho")
            310 -> {
                sleepEnd = true
                toast("Ei video shesh hole theme jabe")
            }
            else -> {
                val m = listOf(15, 30, 45, 60, 90)[id - 301]
                sleepAt = System.currentTimeMillis() + m * 60_000L
                ui.postDelayed(sleepRunnable, m * 60_000L)
                toast("$m minute por gaan bondho hobe")
            }
        }
        ui.postDelayed(minuteTick, 60_000)
        applyCfg()
    }

    /**
     * Voice path for any minute count; unlike setSleep it leaves the minute tick and other timers
     * as they are.
     */
    private fun sleepFor(m: Int) {
        ui.removeCallbacks(sleepRunnable)
        sleepEnd = false
        sleepAt = System.currentTimeMillis() + m * 60_000L
        ui.postDelayed(sleepRunnable, m * 60_000L)
        applyCfg()
    }

    /**
     * Runs at the deadline: clears both sleep modes, pauses, and pushes the cleared state to the
     * page.
     */
    private fun sleepNow() {
        sleepAt = 0
        sleepEnd = false
        runCmd("pause")
        applyCfg()
        toast("Sleep timer: bondho kora holo. Shubho ratri 🌙")
    }

    /**
     * Reads a JSON string from __ytcChannel, decoded twice as in saveCurrent. An empty name means
     * no video or channel page is open. Subscribing needs the channel URL and reports an existing
     * subscription; blocking adds the name, ignoring case, to block_channels after a confirm.
     */
    private fun channelAction(sub: Boolean) {
        webView.evaluateJavascript("window.__ytcChannel ? window.__ytcChannel() : '{}'") { raw ->
            try {
                val arr = JSONArray("[$raw]")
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
                        thread(block = EnsureSubsIds())
                    } else toast("$name already subscribe kora ache")
                } else {
                    showSafe(AlertDialog.Builder(this).setMessage("\"$name\" channel-er video ar dekhabe na. Settings theke abar chalu korte parben.").setPositiveButton("Block") { _, _ ->
                        val list = Prefs.lines("block_channels")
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

    /**
     * Dialogs are skipped once the activity is finishing or destroyed, and failures from show are
     * swallowed, so callbacks may call this late.
     */
    fun showSafe(b: AlertDialog.Builder) {
        if (isFinishing || isDestroyed) return
        try {
            b.show()
        } catch (e: Exception) {
        }
    }

    private fun pauseAllIn(w: WebView) {
        // Mutes and pauses every video in the page, using the page's __ytcRealPause when it
        // defined one and plain pause() otherwise.
        evalSafe(w, "document.querySelectorAll('video').forEach(function(v){try{v.muted=true;(window.__ytcRealPause||function(x){x.pause()})(v)}catch(e){}})")
    }

    fun evalSafe(w: WebView, js: String) {
        try {
            w.evaluateJavascript(js, null)
        } catch (e: Exception) {
        }
    }

    private fun keepScreenOn(o: Boolean) {
        // While a fullscreen custom view is shown the flag is kept even when playback stops.
        if (o) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else if (customView == null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Each step is 1.2 × dir of the full range, so dir 0.2 moves 24%. Example: max 15 at level 6
     * gives 0.4, then 0.64, set as round(9.6) = 10, returning 64.
     */
    private fun changeVolume(dir: Float): Int {
        val am = getSystemService(AudioManager::class.java)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (volLevel < 0f || Math.round(volLevel * max) != am.getStreamVolume(AudioManager.STREAM_MUSIC)) volLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
        volLevel = (volLevel + dir * 1.2f).coerceIn(0f, 1f)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volLevel * max), 0)
        return Math.round(volLevel * 100)
    }

    private fun changeBrightness(dir: Float): Int {
        val lp = window.attributes
        // Starts from the window's own brightness, else the system setting divided by 255, else
        // 0.5; the lower clamp of 0.01 keeps the screen from going fully dark.
        if (brightLevel < 0f) brightLevel = if (lp.screenBrightness >= 0f) lp.screenBrightness else try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
        } catch (e: Exception) {
            0.5f
        }
        brightLevel = (brightLevel + dir * 1.2f).coerceIn(0.01f, 1f)
        lp.screenBrightness = brightLevel
        window.attributes = lp
        return Math.round(brightLevel * 100)
    }

    private fun checkLimit(sec: Int) {
        val limit = Prefs.s("daily_limit").toIntOrNull() ?: 0
        // Nothing happens with no limit, a dialog already open, fewer seconds than limit × 60, or
        // fewer than the snooze point. Example: limit 60 fires at 3600 s; "15 more" sets the
        // snooze to 4500, so the next dialog comes at 4500 s.
        if (limit <= 0 || limitDialogOpen || sec < limit * 60 || sec < Prefs.getLimitSnooze()) return
        ui.post {
            // Checked again on the UI thread because several onState calls can post before the
            // first dialog opens.
            if (limitDialogOpen) return@post
            limitDialogOpen = true
            runCmd("pause")
            showSafe(
                AlertDialog.Builder(this).setTitle("⏰ Ajker limit shesh")
                    .setMessage("Ajke ${sec / 60} minute YouTube dekhechen (limit $limit minute). Ektu biroti nin?")
                    .setCancelable(false)
                    .setPositiveButton("Bondho koro") { _, _ ->
                        Prefs.setLimitSnooze(sec + 60)
                        limitDialogOpen = false
                        moveTaskToBack(true)
                    }
                    .setNegativeButton("Aro 15 minute") { _, _ ->
                        Prefs.setLimitSnooze(sec + 15 * 60)
                        limitDialogOpen = false
                        runCmd("play")
                    }
            )
        }
    }

    private fun needStoragePermission(): Boolean {
        // Storage permission is needed only before API 29; true means a request was made and the
        // caller stops, so the user has to start the download again after granting.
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
        // The cancellable "searching" dialog is handed to the task, which runs on its own thread.
        val scan = AlertDialog.Builder(this).setMessage("Download option khoja hocche…").setCancelable(true).show()
        thread(block = DownloadVideoTask(id, this, scan))
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The pending page request is answered from the real permission state rather than
        // grantResults; whenever the microphone was part of the request, hands-free is resynced
        // 500 ms later.
        val pr = pendingMic
        // Mic permission-er result ashle hands-free sync kori
        if (permissions.contains(Manifest.permission.RECORD_AUDIO)) ui.postDelayed({ syncHandsFree() }, 500)
        if (pr == null) return
        pendingMic = null
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        try { if (granted) pr.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else pr.deny() } catch (e: Exception) {}
        if (!granted) toast("Voice search-er jonno microphone permission lagbe (Settings → Apps → CalmeLix → Permissions)")
    }

    // Battery optimization theke chhar chaoa — shudhu ekbar
    private fun askBatteryOnce() {
        // The flag is saved before asking, so the prompt appears at most once ever, even if the
        // settings screen fails to open; it is skipped when already exempt.
        if (Prefs.sp.getBoolean("asked_battery", false)) return
        Prefs.sp.edit().putBoolean("asked_battery", true).apply()
        try {
            if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) return
            startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                .setData(Uri.parse("package:$packageName")))
        } catch (e: Exception) {}
    }

    private fun playlistDownload(url: String) {
        if (needStoragePermission()) return
        // The menu keys and the chosen index go to the task, which fetches the playlist on its own
        // thread.
        val menu = listOf("v:720" to "🎬 Video 720p", "v:360" to "🎬 Video 360p (chhoto file)", "m4a" to "🎵 Audio M4A", "mp3" to "🎵 Audio MP3")
        showSafe(AlertDialog.Builder(this).setTitle("Playlist-er shob video ki hishebe namaben?")
            .setItems(menu.map { it.second }.toTypedArray()) { _, i ->
                val wait = AlertDialog.Builder(this).setMessage("Playlist-er video list ana hocche…").show()
                thread(block = PlaylistDownloadTask(url, this, wait, menu, i))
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

    private fun pipParams(): PictureInPictureParams {
        // 16:9 window with rewind, play/pause and forward actions sent to MediaService; the middle
        // icon follows isPlaying. From API 31 auto-enter is on only while playing, with auto_pip
        // set and no mini player open.
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(
                pipAction(android.R.drawable.ic_media_rew, "-10s", "ytc.rew", 31),
                pipAction(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (isPlaying) "Pause" else "Play", "ytc.toggle", 32),
                pipAction(android.R.drawable.ic_media_ff, "+10s", "ytc.fwd", 33)))
        if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(isPlaying && Prefs.b("auto_pip") && mini == null)  // mini-player e PiP e jao na
            .setSeamlessResizeEnabled(false)
        return b.build()
    }

    private fun updatePip() {
        // Called when playback starts or stops and when the player closes, so the toggle icon and
        // auto-enter follow the playing state.
        if (Build.VERSION.SDK_INT >= 26 && ::webView.isInitialized)
            try { setPictureInPictureParams(pipParams()) } catch (e: Exception) {}
    }

    private fun enterPip(manual: Boolean) {
        // Needs API 26 and a known video; error toasts are shown only for a manual request. An
        // open mini player is first expanded so one full player enters PiP, and inPip takes the
        // system's answer.
        if (Build.VERSION.SDK_INT < 26) { if (manual) toast("Ei phone-e PiP support nei"); return }
        if (videoId.isEmpty()) { if (manual) toast("Age kono video chalu korun"); return }
        if (mini != null) expandMini()        // ekta player — full-e niye jao, tarpor PiP
        // Web page-ta PiP-er moto dekhabe — custom-view hole CSS lagbe na
        if (customView == null) webView.evaluateJavascript(
            "document.documentElement.classList.add('ytc-pip');window.scrollTo(0,0);", null)
        runCmd("want:1")
        if (!pipDiagOn) { pipDiagOn = true; webView.evaluateJavascript("window.__ytcPipStart&&window.__ytcPipStart()", null) }
        try {
            inPip = enterPictureInPictureMode(pipParams())
        } catch (e: Exception) {
            if (manual) toast("PiP chalu kora gelo na. Settings-e ei app-er Picture-in-picture allow korun.")
        }
    }

    // Home/Recents e gele auto PiP (pause thakle trigger koro na)
    override fun onUserLeaveHint() {
        // Automatic PiP on leaving the app only when auto_pip is on, playing, not locked and not
        // already in PiP.
        super.onUserLeaveHint()
        if (::webView.isInitialized && !locked && Prefs.b("auto_pip") && isPlaying && !inPip) enterPip(false)
    }

    // PiP shesh hole diagnostic report nei; play kharap hole report dialog dekhai
    private fun pipDiagEnd() {
        // The page returns its report as a JSON string, which JSONTokener unwraps once more. The
        // report is always saved, but the dialog needs at least 20 "s" and either high wait+stall,
        // pause, seek or rate counts, or over 100 frames with more than a quarter dropped (200
        // frames, 60 dropped: 240 > 200); at most once per 6 hours.
        if (!pipDiagOn) return
        pipDiagOn = false
        webView.evaluateJavascript("window.__ytcPipEnd?window.__ytcPipEnd():''") { raw ->
            try {
                val o = org.json.JSONTokener(raw).nextValue() as? String ?: return@evaluateJavascript
                if (o.isEmpty()) return@evaluateJavascript
                val r = JSONObject(o)
                Prefs.sp.edit().putString("pip_diag", o).apply()  // shesh report-ta save kori
                val f = r.optInt("s"); val frames = r.optInt("frames"); val drop = r.optInt("drop")
                if (f < 20) return@evaluateJavascript
                val customBad = r.optInt("wait") + r.optInt("stall") >= 4 ||
                    r.optInt("pause") >= 3 || r.optInt("seek") >= 3 ||
                    (r.optJSONArray("rate")?.length() ?: 0) >= 3
                if (!customBad && !(frames > 100 && drop * 4 > frames)) return@evaluateJavascript
                val now = System.currentTimeMillis()
                if (Prefs.sp.getLong("pip_diag_shown", 0) > now - 6 * 3600_000) return@evaluateJavascript  // 6 ghontay ekbar-er beshi dekhabo na
                Prefs.sp.edit().putLong("pip_diag_shown", now).apply()
                val report = "CalmeLix 7.4 | Android ${Build.VERSION.RELEASE} | ${Build.MANUFACTURER} ${Build.MODEL}\nPopup: $o"
                showSafe(AlertDialog.Builder(this)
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
        // Marks PiP, sends pip = true in config, switches the page to its compact layout unless a
        // custom view is shown, and starts diagnostics once.
        inPip = true; applyCfg()
        if (customView == null) webView.evaluateJavascript("document.documentElement.classList.add('ytc-pip');window.scrollTo(0,0);", null)
        runCmd("want:1")
        if (!pipDiagOn) { pipDiagOn = true; webView.evaluateJavascript("window.__ytcPipStart&&window.__ytcPipStart()", null) }
    }

    override fun onPause() {
        super.onPause()
        // The microphone is released whenever the activity pauses.
        try { handsFree.stop() } catch (e: Exception) {}   // background a mic bondho
        // Entering PiP also pauses the activity, so the PiP look is applied here as well as in the
        // mode-change callback.
        if (Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode) pipLook()
    }

    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        // An open mini player is expanded on entry; buttons stay hidden in PiP or while locked.
        inPip = isInPip
        if (isInPip) {
            if (mini != null) expandMini()
            pipLook()
        }
        setButtons(if (isInPip || locked) View.GONE else View.VISIBLE)
        if (!isInPip) {
            // PiP theke ber hoar shomoy mone rakhi (onStop-e kaje lage)
            pipExitAt = System.currentTimeMillis()
            if (customView == null)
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
            // Full quality returns if it was lowered in the background, and the visible media page
            // is told it is in the foreground.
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
        // Cleared on resume so a later ordinary stop is not taken for a PiP close.
        pipExitAt = 0L
        try { resumeWork() } catch (e: Exception) {}
    }

    private fun resumeWork() {
        // Also run by the voice mode command. A mode change reschedules prayer alarms, drops the
        // hidden page and loads home; a cookie change alone reloads; otherwise config is just
        // re-applied. On the first resume lastMode is empty, so only config is applied.
        tintFab()
        syncHandsFree()
        if (!::webView.isInitialized) return
        val nowMode = Prefs.s("mode")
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
        // Cookies and playback positions are flushed on every stop. Closing PiP (stopped in PiP or
        // within 2 s of leaving it) pauses playback; any other stop tells the page it is in the
        // background and may lower quality while playing.
        AppLock.onStop()
        try { CookieManager.getInstance().flush() } catch (e: Exception) {}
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
            if (AppLock.inBackground() && isPlaying && Prefs.b("bg_low_quality")) {
                bgLow = true; applyCfg()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // App-lock results are consumed first; the rest is voice input. The preferred alternative
        // is a known surah, then any other command, then a play-search, else the first result. If
        // nothing was recognised, paused playback resumes.
        super.onActivityResult(requestCode, resultCode, data)
        // AppLock results are handled first.
        if (AppLock.onResult(requestCode, resultCode)) return
        if (requestCode != REQ_VOICE) return
        val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        if (resultCode == RESULT_OK && !results.isNullOrEmpty()) {
            // Surah naam age, tarpor onno command, tarpor play-search, na hole prothom result
            val spoken = results.firstOrNull { (VoiceCmd.parse(it) as? VoiceCmd.Action.Surah)?.canonical != null }
                ?: results.firstOrNull { val a = VoiceCmd.parse(it); a !is VoiceCmd.Action.Search && a !is VoiceCmd.Action.Unknown }
                ?: results.firstOrNull { (VoiceCmd.parse(it) as? VoiceCmd.Action.Search)?.play == true }
                ?: results[0]
            handleVoice(spoken)
            return
        }
        if (voiceWasPlaying) runCmd("play")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Before onCreate finished building the page nothing is handled. The account and update
        // actions open their sheets after 300 ms; any other intent carrying a link is routed
        // through playUrl.
        if (!::webView.isInitialized) return
        if (intent?.action == ACTION_ACCOUNT) { ui.postDelayed({ accountSheet() }, 300); return }
        if (intent?.action == ACTION_UPDATE) { ui.postDelayed({ updateSheet() }, 300); return }
        val link = linkFrom(intent) ?: return
        playUrl(toMobileUrl(link))
    }

    private fun linkFrom(intent: Intent?): String? {
        // Intent data is returned as is, whatever its scheme; shared text is searched for a
        // YouTube or youtu.be link, and a toast reports when none is found.
        if (intent == null) return null
        intent.data?.let { return it.toString() }
        if (intent.action == Intent.ACTION_SEND) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
            val link = Regex("""https?://(?:www\.|m\.)?(?:youtube\.com|youtu\.be)/\S+""").find(text)?.value
            if (link != null) return link
            toast("Ei text-e kono YouTube link nei")
        }
        return null
    }



    private fun toMobileUrl(u: String): String {
        val uri = Uri.parse(u)
        return when {
            uri.host?.contains("youtu.be") == true ->
                "https://m.youtube.com/watch?v=" + uri.path?.trim('/')
            uri.host?.contains("youtube.com") == true -> {
                var next = u
                    .replace("://www.youtube.com", "://m.youtube.com")
                    .replace("://youtube.com", "://m.youtube.com")
                // shorts are opened as normal watch pages when hidden
                if (uri.path?.startsWith("/shorts/") == true && Prefs.b("hide_shorts"))
                    next = "https://m.youtube.com/watch?v=" +
                        uri.path!!.removePrefix("/shorts/").trim('/')
                next
            }
            else -> "https://m.youtube.com/"
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Order: locked refuses; fullscreen exits; a player tab turns into a mini player when on a
        // watch page with mini_player on, else closes; a watch page in the main view turns into a
        // mini player; then history back; finally the task moves to the background.
        if(locked){toast("Screen lock chalu. Unlock: 🔒 lomba chap");return}
        when {
            customView != null -> chrome.onHideCustomView()
            stash != null && mini == null -> {
                val p = webView.url ?: ""
                if (p.contains("/watch") && Prefs.b("mini_player")) {
                    enterMini(); runCmd("play")
                } else closePlayer()
            }
            mini == null && Prefs.b("mini_player") &&
                (webView.url ?: "").contains("/watch") -> {
                enterMini(); runCmd("play")
            }
            webView.canGoBack() -> webView.goBack()
            else -> moveTaskToBack(true)
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // the WebView may not be set up yet
        super.onSaveInstanceState(outState)
        // Only the WebView's back/forward list is saved; onCreate restores it.
        if (::webView.isInitialized) try { webView.saveState(outState) } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // When onCreate stopped early for the crash screen, only the superclass runs. Otherwise
        // timers are removed, the media service stops, incognito clears history and form data, the
        // branding pool shuts down and all three WebViews are destroyed.
        if (!::webView.isInitialized) { super.onDestroy(); return }
        AppLock.forget(this)
        ui.removeCallbacks(sleepRunnable)
        ui.removeCallbacks(minuteTick)
        // stop the playback service along with the activity
        stopService(Intent(this, MediaService::class.java))
        if (Prefs.b("incognito")) {
            webView.clearHistory()
            webView.clearFormData()
        }
        brandPool.shutdownNow()
        mini?.destroy(); stash?.destroy(); webView.destroy()
        super.onDestroy()
    }

    // JavaScript bridge for one WebView
    inner class Bridge(val owner: WebView) {
        /**
         * Bridge methods run on a WebView background thread, so view work is posted. A page other
         * than mediaView either closes the mini player, when the main page starts a video, and
         * carries on, or has its videos paused and its update ignored. changed is computed before
         * the fields are overwritten and passed to MediaService.refresh.
         */
        private fun onState0(p:Boolean,t:String,a:String,id:String,pos:Double,du:Double){
            if (owner != mediaView()) {
                // the main page started playing while the mini player is open: close the mini player
                if (mini != null && owner == webView && p && id.isNotEmpty()) {
                    ui.post { closeMini() }
                } else {
                    if (p) ui.post { pauseAllIn(owner) }
                    return
                }
            }
            val changed = p != isPlaying || id != videoId || t != title
            // hide the cover once playback really starts
            if (p && cover != null && owner == mediaView())
                ui.post { hideCover() }
            if (p != isPlaying) ui.post { keepScreenOn(p); updatePip()
                if (p) askBatteryOnce() } // ask for battery exemption only when playback starts
            if (p) checkPrayer()
            isPlaying=p; videoId=id; title=t
            if(p) checkLimit(Prefs.addWatchSecond())
            if (id.isEmpty() && !MediaService.running) return // browsing with no session: no service
            // Position and duration arrive in seconds and are stored in ms, e.g. 12.5 s becomes
            // 12500.
            MediaService.state=MediaService.State(p,t,a,id,(pos*1000).toLong(),(du*1000).toLong())
            if(changed||p) ui.post{MediaService.refresh(this@MainActivity,changed)}
        }
        /**
         * Exceptions are logged and stopped here so none escape into the bridge thread.
         */
        @JavascriptInterface fun onState(playing:Boolean,t:String,author:String,id:String,pos:Double,dur:Double){
            // never let an exception escape into the JS bridge thread
            try{onState0(playing,t,author,id,pos,dur)}catch(e: Exception){Log.w("","onState",e)}
        }
        // fetched on a background thread
        @JavascriptInterface fun getSegments(id:String){thread(block=SegmentsFetch(id,this@MainActivity,this))}
        /**
         * Segments and dislikes are fetched by task objects on new threads, each given this bridge
         * for the result.
         */
        @JavascriptInterface fun getDislikes(id:String){thread(block=DislikesFetch(id,this@MainActivity,this))}
        // DeArrow: community title and thumbnail for a video
        @JavascriptInterface fun getBranding(id:String){
            // Takes the first non-original title that is locked or has votes ≥ 0, with a leading
            // ">" stripped, and the first such thumbnail that has a timestamp, turned into a
            // thumbnail URL; requests time out after 8000 ms. __ytcBrand is called even with empty
            // strings when nothing was found or the request failed.
            if(brandPool.isShutdown)return
            try{brandPool.execute{
            var t="";var thumb="";try{
                val r=Net.get("https://sponsor.ajay.app/api/branding?videoID=$id","Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0",8000)
                if(r.first==200){val j=JSONObject(r.second)
                    j.optJSONArray("titles")?.let{a->for(i in 0 until a.length()){val o=a.getJSONObject(i)
                        if(!o.optBoolean("original")&&(o.optBoolean("locked")||o.optInt("votes")>=0)){
                            t=o.optString("title").removePrefix(">").trim();break}}}
                    j.optJSONArray("thumbnails")?.let{a->for(i in 0 until a.length()){val o=a.getJSONObject(i)
                        if(!o.optBoolean("original")&&o.has("timestamp")&&(o.optBoolean("locked")||o.optInt("votes")>=0)){
                            thumb="https://dearrow-thumb.ajay.app/api/v1/getThumbnail"+
                                "?videoID=$id&time=${o.optDouble("timestamp")}";break}}}
                }}catch(_:Exception){}
            ui.post{evalSafe(owner,"window.__ytcBrand&&window.__ytcBrand(${JSONObject.quote(id)},${JSONObject.quote(t)},${JSONObject.quote(thumb)});")}
        }}catch(_:Exception){} // pool may have been shut down between check and execute() — drop it
        }
        // volume/brightness gesture: waits up to 300 ms for the UI thread's result
        @JavascriptInterface fun gesture(type:String,delta:Double):Int{
            // Blocks the bridge thread for up to 300 ms waiting for the UI thread; if it does not
            // answer in time the page gets 0.
            var r=0;val l=CountDownLatch(1)
            ui.post{r=if(type=="vol")changeVolume(delta.toFloat())else changeBrightness(delta.toFloat());l.countDown()}
            l.await(300,TimeUnit.MILLISECONDS)
            return r}
        // with keep_home, watch links from the main page open in the separate player
        @JavascriptInterface fun openVideo(url:String):Boolean = openVideo(url,"")
        /**
         * false tells the page to handle the link itself. Only the main page may open a player,
         * only with keep_home on and no player tab already; www links are rewritten to
         * m.youtube.com.
         */
        @JavascriptInterface fun openVideo(url:String,t:String):Boolean {
            if (!Prefs.b("keep_home") || stash != null) return false
            if (owner != webView) return false // only the main page may open the player
            if (url.startsWith("https://m.youtube.com/watch") ||
                url.startsWith("https://www.youtube.com/watch")) {
                ui.post { openPlayer(url.replace("://www.youtube.com", "://m.youtube.com"), t) }
                return true
            }
            return false
        }

        /**
         * Only values that parse as numbers are stored; config is not re-applied here.
         */
        @JavascriptInterface fun setSpeed(s:String) { if (s.toFloatOrNull() != null) Prefs.set("speed", s) }
        @JavascriptInterface fun sleepDone():Boolean = ui.post {
            sleepEnd = false; toast("Video shesh. Sleep timer bondho kora holo 🌙")
        }
        @JavascriptInterface fun toast(s:String):Boolean=this@MainActivity.toast(s)
        @JavascriptInterface fun autoPlayDone() { autoPlayUntil = 0 }
        /**
         * Only these five page names open the local screen; anything else is ignored.
         */
        @JavascriptInterface fun openLocal(page:String){ if (page in listOf("islamic","library","settings","downloads","subs")) ui.post{this@MainActivity.openLocal(page)} }
        /**
         * History is written only when the history pref is on and incognito is off.
         */
        @JavascriptInterface fun addHistory(id: String, t: String, ch: String) { if (Prefs.b("history") && !Prefs.b("incognito")) Prefs.addHistory(id, t, ch) }
        @JavascriptInterface fun histPos(id: String, pos: Double, dur: Double) { Prefs.histPos(id, pos, dur) }
        // video ended: play the next queued item, otherwise reapply the settings
        @JavascriptInterface fun queueNext() { ui.post { if (!playNextInQueue()) applyCfg() } }
        // item menu requested by the page
        @JavascriptInterface fun itemMenu(id: String, t: String, ch: String) { ui.post { this@MainActivity.itemMenu(id, t, ch) } }
        // add a channel to the Islamic mode allow list
        @JavascriptInterface fun allowChannel(name: String) {
            // The name is added only when not blank and not already present ignoring case; the
            // toast and config refresh happen either way.
            val cur = Prefs.lines("islamic_allow")
            if (!name.isBlank() && cur.none { it.equals(name, true) }) Prefs.set("islamic_allow", (cur + name).joinToString("\n"))
            ui.post { applyCfg(); toast("\"$name\" Islamic mode-e allow kora holo") }
        }
    }
}

/** Clamps the mini player (page and its button frame together) inside the root's bounds. */
fun placeMini(box: FrameLayout, wv: WebView, tx: Float, ty: Float, minW: Int, minH: Int) {
    // The box must already be attached, since its parent is the root. Page and frame get the same
    // clamped translation so they move together: on a 1080 px root with minW 626, x stays within
    // 0..454.
    val root = box.parent as View
    val cx = tx.coerceIn(0f, (root.width - minW).toFloat()); val cy = ty.coerceIn(0f, (root.height - minH).toFloat())
    wv.translationX = cx; wv.translationY = cy; box.translationX = cx; box.translationY = cy
}

/**
 * enterMini's drag-and-tap handling on the mini player's tap layer. Dragging starts only after a
 * 10dp move; a touch released before that counts as a tap and expands the player.
 */
fun handleMiniTouch(sx: Ref.FloatRef, box: FrameLayout, dx: Ref.FloatRef, dy: Ref.FloatRef, sy: Ref.FloatRef,
                    moved: Ref.BooleanRef, density: Float, activity: MainActivity, minW: Int, minH: Int,
                    wv: WebView, v: View, e: MotionEvent): Boolean {
    when (e.actionMasked) {
        // Records the offset from the finger to the box and the start point; the drag keeps that
        // offset.
        MotionEvent.ACTION_DOWN -> { dx.element = box.translationX - e.rawX; dy.element = box.translationY - e.rawY; sx.element = e.rawX; sy.element = e.rawY; moved.element = false }
        // A move over 10 dp on either axis sets moved, after which each move repositions the
        // player through placeMini.
        MotionEvent.ACTION_MOVE -> { if (abs(e.rawX - sx.element) > 10 * density || abs(e.rawY - sy.element) > 10 * density) moved.element = true; if (moved.element) placeMini(box, wv, e.rawX + dx.element, e.rawY + dy.element, minW, minH) }
        // Release without a drag expands the mini player.
        MotionEvent.ACTION_UP -> if (!moved.element) activity.expandMini()
    }
    return true
}
