package com.calmelix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

class MainActivity : Activity() {

    private val uiHandler = Handler(Looper.getMainLooper())

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private var cover: View? = null
    private var splash: View? = null     // app open-er splash

    private var mini: WebView? = null
    private var miniBox: FrameLayout? = null
    private var lastUrl: String = "https://m.youtube.com/"

    private lateinit var fab: ImageButton
    /**
     * Dims the button to 35% opacity over 400 ms rather than hiding it.
     */
    private val fadeFab = Runnable { fab.animate().alpha(0.35f).setDuration(400).start() }

    private var lockView: View? = null

    private var sleepAt = 0L
    private var sleepEnd = false
    private val sleepRunnable = Runnable { sleepNow() }
    private var lastMode = ""
    private var autoPlayUntil = 0L
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var chrome: WebChromeClient? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var bgLow = false

    /**
     * Volatile because these are read and written from more than one thread.
     */
    @Volatile var videoId = ""; @Volatile var title = ""; private var metered = false
    private val brandPool = java.util.concurrent.Executors.newFixedThreadPool(4)

    private var pipExitAt = 0L
    private var pipDiagOn = false
    private var inPip = false          // ekhon picture-in-picture mode-e?
    private var loop = false
    private val minuteTick = object : Runnable {
        override fun run() {
            if (Prefs.islamic()) applyCfg()
            // The tick reposts itself, so it runs every 60 s until removed. Each run reapplies the
            // config only in Islamic mode.
            uiHandler.postDelayed(this, 60_000)
        }
    }
    @Volatile var isPlaying = false
    private var script: String? = null
    private var pruneJs: String? = null
    private var stash: WebView? = null
    private var updPill: View? = null

    private var limitDialogOpen = false
    private var locked = false
    private var mic: TextView? = null
    private var pendingMic: PermissionRequest? = null
    private var voiceWasPlaying = false
    private var volLevel = -1f
    private var brightLevel = -1f
    private val SPEEDS = listOf("0.5", "0.75", "1", "1.25", "1.5", "1.75", "2", "2.5", "3")
    private val QS = listOf(
        "auto" to "Auto", "hd1080" to "1080p", "hd720" to "720p", "large" to "480p",
        "medium" to "360p", "small" to "240p", "tiny" to "144p"
    )
    /**
     * The continue URL is encoded so its own query stays intact inside the login URL.
     */
    private val LOGIN_URL = "https://accounts.google.com/ServiceLogin?service=youtube&uilel=3&passive=true&hl=bn&continue=" +
            Uri.encode("https://m.youtube.com/?noapp=1&persist_app=1")
    private val handsFree by lazy { HandsFree(this, { handleVoice(it) }, { micState = it }) }
    private var micState = HandsFree.State.OFF
    private var lastClip = ""
    private var prayerFired = ""

    companion object {
        const val REQ_VOICE = 5151
        const val REQ_MIC = 5252
        var instance: java.lang.ref.WeakReference<MainActivity>? = null
        const val ACTION_ACCOUNT = "com.calmelix.app.ACCOUNT"
        const val ACTION_UPDATE = "com.calmelix.app.UPDATE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A crash saved from an earlier run sends the user to CrashActivity and returns early, so
        // nothing below runs: no instance, no Prefs, no WebView.
        if (App.hasCrash(this)) {                          // agerbar crash hole crash screen
            startActivity(Intent(this, CrashActivity::class.java)); finish(); return
        }
        // Kept as a WeakReference so the companion object never holds a finished activity in
        // memory.
        instance = java.lang.ref.WeakReference(this)
        Prefs.init(this)
        Filters.load()
        script = assets.open("calmelix.js").bufferedReader().use { it.readText() }
        pruneJs = assets.open("calmelix_prune.js").bufferedReader().use { it.readText() }

        root = FrameLayout(this)
        setupChrome()
        webView = buildWebView()
        // -1 by -1 is MATCH_PARENT in both directions.
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        setupFab()
        setupMic()
        setContentView(root)

        // runtime permission: notification + mic
        val need = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need += Manifest.permission.POST_NOTIFICATIONS
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need += Manifest.permission.RECORD_AUDIO
        // Only permissions not yet granted are asked for. Notification permission is a runtime
        // request only on SDK 33 and up.
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), 1)

        CookieManager.getInstance().setAcceptCookie(true)
        applyPrefCookie()
        watchNetwork()
        Updater.daily(this)
        FeedJob.schedule(this)
        try { PrayerAlarm.schedule(this) } catch (e: Exception) {}
        uiHandler.postDelayed(minuteTick, 60_000)

        // Falls back to the mobile home page when the intent carries no link or the link can't be
        // converted.
        val deep = linkFrom(intent)?.let(::toMobileUrl) ?: "https://m.youtube.com/"
        // WebView-er ager state phire pele notun load ar splash lagbe na
        var restored = false
        if (savedInstanceState != null) {
            // restoreState returns null when nothing could be restored, and an exception here also
            // counts as not restored. In both cases the page loads fresh below.
            try { webView.restoreState(savedInstanceState)?.let { restored = true } } catch (e: Exception) {}
        }
        if (!restored) {
            // With keep_home set, a watch link loads Home first and the player opens 400 ms later.
            if (deep.contains("/watch") && Prefs.b("keep_home")) {
                // age Home load, tarpor video player-e khola
               	webView.loadUrl("https://m.youtube.com/")
               	uiHandler.postDelayed({ openPlayer(deep) }, 400)
            } else {
               	webView.loadUrl(deep)
            }
        }
        if (Prefs.b("incognito")) toast("Incognito chalu: YouTube history save hobe na")
        // The splash only shows on a fresh load. A restored WebView already has its page on
        // screen.
        if (!restored) showSplash()
        // Only one of these three runs. The first-run welcome at 2.5 s wins over the update sheet
        // at 1.5 s, and the update badge at 4 s is the fallback.
        if (!Prefs.sp.getBoolean("welcomed", false)) {
            uiHandler.postDelayed({ welcome() }, 2500)
        } else if (intent?.action == ACTION_UPDATE) {
            uiHandler.postDelayed({ updateSheet() }, 1500)
        } else {
            uiHandler.postDelayed({ showUpdateBadge() }, 4000)
        }
    }

    private fun showSplash() {
        val dp = resources.displayMetrics.density
        val islamic = Prefs.islamic()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            elevation = 30f                 // sob kichur upore
            // A clickable full-screen box eats taps so they never reach the WebView underneath.
            isClickable = true              // niche app-er tap berute na dey
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                if (islamic) intArrayOf(Color.parseColor("#04241C"), Color.parseColor("#060A10"))
                else intArrayOf(Color.parseColor("#062033"), Color.parseColor("#060A10")))
        }
        val logo = ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) }
        // A size of 84 dp is turned into pixels: at density 3.0 that is 252 px.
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
        // The logo starts invisible at 70% scale and grows to full size over 450 ms.
        logo.scaleX = 0.7f; logo.scaleY = 0.7f; logo.alpha = 0f
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(450).start()
        root.addView(box, FrameLayout.LayoutParams(-1, -1))
        splash = box
        // The splash hides itself after 3.5 s.
        uiHandler.postDelayed({ hideSplash() }, 3500)
    }

    private fun hideSplash() {
        val v = splash ?: return
        // Clearing splash first makes a second call return at once. The view is removed only after
        // the 300 ms fade ends.
        splash = null
        v.animate().alpha(0f).setDuration(300).withEndAction { try { root.removeView(v) } catch (e: Exception) {} }.start()
    }

    /** Pratham bar open-e welcome sheet */
    private fun welcome() {
        // Returns while finishing or in PIP, since a sheet can't be shown then. The flag is saved
        // before showing, so the welcome appears at most once even if dismissed.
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
        // The login button is offered only when no account is signed in.
        if (accountName() == null)
            s.button("🔑  Google account diye login", false) { startLogin() }
        s.footer("studio.example-er ekta free product") { openSite() }
        s.show()
    }

    private fun debugSim(i: Intent?) {
        // Simulation extras are honoured only in debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        i?.getStringExtra("sim")?.let { raw ->
            if (raw.startsWith("voice:")) {
                val cmds = raw.removePrefix("voice:").split("|")
                cmds.forEachIndexed { index, c ->
                    uiHandler.postDelayed({
                        android.util.Log.i("CalmeLixVoice", "cmd=$c -> ${VoiceCmd.parse(c)}")
                        handleVoice(c)
                    }, 25_000L + index * 12_000L)
                }
                return@let
            }
            if (raw == "crash") {                        // crash-capture kaj korche kina test
                uiHandler.postDelayed({ throw RuntimeException("Test crash (shudhu test build)") }, 3000)
                return@let
            }
            val bridge = Bridge(webView)
            // Other sim commands run off the main thread.
            thread { runSimCommand(raw, bridge, this) }
        }
    }

}
