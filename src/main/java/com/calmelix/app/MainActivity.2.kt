package com.calmelix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.net.URL
import kotlin.concurrent.thread

/**
 * Hosts the main YouTube WebView. openPlayer can stack one overlay tab over it, keeping the
 * original tab in stash. A full-screen cover view can also sit over the tabs while a video loads.
 */
class MainActivity : Activity() {
    private lateinit var root: FrameLayout
    lateinit var webView: WebView
    private lateinit var chrome: WebChromeClient
    private lateinit var pruneJs: String
    var mini: WebView? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var inPip = false
    private var pendingMic: PermissionRequest? = null

    /**
     * Marked volatile so that writes are visible across threads without locking.
     */
    @Volatile
    private var isPlaying = false
    val ui = Handler(Looper.getMainLooper())
    private var stash: WebView? = null
    private var lastUrl: String? = null

    var cover: View? = null
    private fun setupChrome() {
        chrome = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // The request is handled on the main thread, so pendingMic and handsFree are only
                // touched there.
                ui.post {
                    val host = request.origin?.host ?: ""
                    // The host must be exactly youtube.com or end in ".youtube.com", so a host
                    // like "notyoutube.com" is refused. A missing origin becomes "" and is denied.
                    val isYt = host == "youtube.com" || host.endsWith(".youtube.com")
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources && isYt) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            // Audio libéré pour YouTube : on arrête l'écoute maison, relancée après 20 s.
                            handsFree.stop()
                            ui.postDelayed({ syncHandsFree() }, 20000)
                            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            // Kept until the result for request code 5252 arrives. A second
                            // request before then replaces the first one.
                            pendingMic = request
                            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5252)
                        }
                    } else request.deny()
                }
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one full-screen view is allowed at a time. A second one is dismissed at
                // once through its own callback.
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
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Vidéo en plein écran : on garde l'écran éveillé.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            override fun onHideCustomView() {
                customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
                customView = null
                webView.visibility = View.VISIBLE
                // In picture-in-picture the buttons stay hidden even after full screen ends.
                if (!inPip) setButtons(View.VISIBLE)
                customViewCallback?.onCustomViewHidden()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                // The keep-screen-on flag stays while something is still playing.
                if (!isPlaying()) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // ───────────────────────── WEBVIEW ─────────────────────────

    private fun buildWebView(): WebView = BgWebView(this).apply {
        // Le moteur de rendu garde une priorité importante, même quand la vue n'est pas visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Failures are ignored and the renderer keeps its default priority.
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            } catch (_: Exception) {
            }
        }
        // Script injecté au début de chaque document YouTube, avant ceux de la page.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                // pruneJs must be set before buildWebView runs. Where this feature is unsupported,
                // only inject() from onPageStarted and onPageFinished applies.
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
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            // On retire le marqueur « ; wv » (WebView) et le « Version/x.y » pour que la page nous prenne
            // pour un navigateur.
            userAgentString = userAgentString.replace("; wv", "").replace(Regex("Version/\\d+\\.\\d+ "), "")
            setSupportMultipleWindows(false)
        }
        // Each WebView gets its own Bridge, exposed to page scripts as "YTC".
        addJavascriptInterface(Bridge(this), "YTC")
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Requests without a host, such as data: URLs, load normally.
                val host = request.url.host ?: return null
                // A blocked request is answered locally with an empty body, so nothing is fetched
                // from the network.
                return if (Filters.blocked(host, request.url.path ?: "")) WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    ByteArrayInputStream(ByteArray(0))
                ) else null
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val u = request.url
                // These schemes are swallowed: returning true cancels the navigation and nothing
                // is opened.
                when (u.scheme) {
                    "intent" -> {
                        return true
                    }

                    "vnd.youtube", "youtube", "market" -> {
                        return true
                    }
                }
                val host = u.host ?: return false
                // « Masquer les Shorts » : on réécrit /shorts/ en lien watch normal → lecture in-page.
                if (Prefs.b("hide_shorts") && u.path?.startsWith("/shorts/") == true) {
                    // For example, "/shorts/abc123/" becomes "watch?v=abc123" because surrounding
                    // slashes are trimmed.
                    view.loadUrl("https://m.youtube.com/watch?v=" + u.path!!.removePrefix("/shorts/").trim('/'))
                    return true
                }
                // Listed domains stay in the app, by exact host or any subdomain. Every other host
                // goes to an external app.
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
                // The navigation is cancelled even when no app could handle the link.
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Only http(s) pages of the front tab are remembered. Stashed and mini views are
                // ignored.
                if (url != null && url.startsWith("http") && view == webView) lastUrl = url
                // The script is injected at both start and finish, since content may be replaced
                // between them.
                inject(view)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                inject(view)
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
                // The dead view is removed and destroyed before any replacement is made. Returning
                // true tells WebView the crash was handled instead of ending the process.
                try {
                    (view.parent as? ViewGroup)?.removeView(view)
                } catch (_: Exception) {
                }
                try {
                    view.destroy()
                } catch (_: Exception) {
                }
                when (view) {
                    // Replacement is posted so it runs after this callback has returned.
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
        // Before the main WebView exists, the call is ignored.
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
        stash = webView
        val wv = buildWebView()
        // Index + 1 puts the new tab just above the original but under views added later, such as
        // the cover.
        root.addView(
            wv,
            root.indexOfChild(webView) + 1,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        webView = wv
        // Apparition de l'onglet : glisse depuis le bas, fondu.
        wv.alpha = 0f
        // The start offset is 60 dp. At density 3 that is 180 px.
        wv.translationY = 60 * resources.displayMetrics.density
        wv.animate().alpha(1f).translationY(0f).setDuration(220).start()
        wv.loadUrl(url)
    }

    private fun showCover(url: String, t: String) {
        // Any earlier cover is removed at once, so only one cover ever exists.
        hideCover(now = true)
        val dm = resources.displayMetrics
        val d = dm.density
        // With no "v" parameter, vid is empty and no thumbnail is fetched.
        val vid = Uri.parse(url).getQueryParameter("v") ?: ""

        val c = FrameLayout(this)
        c.setBackgroundColor(Color.parseColor("#060A10"))
        c.elevation = 12f
        c.isClickable = true
        c.setOnClickListener { hideCover() }   // tout toucher retire l'aperçu
        val barH = (56 * d).toInt()
        val vw = root.width
        // This is 16:9 using integer division. For example, 1080 px wide gives 607 px. A root
        // width of 0 before layout gives a zero-height thumbnail.
        val vh = vw * 9 / 16
        // Miniature en 16:9 sous la barre du haut, cachée jusqu'au chargement de l'image.
        val thumb = ImageView(this)
        thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        thumb.alpha = 0f
        c.addView(thumb, FrameLayout.LayoutParams(-1, vh, Gravity.TOP).apply { topMargin = barH })
        // Voile dégradé sur la miniature.
        c.addView(View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#33000000"),
                    Color.parseColor("#AA060A10")
                )
            )
        }, FrameLayout.LayoutParams(-1, vh, Gravity.TOP).apply { topMargin = barH })
        // Indicateur de chargement centré sur la miniature.
        val bar = ProgressBar(this)
        bar.isIndeterminate = true
        bar.indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#38BDF8"))
        val barSize = (46 * d).toInt()
        c.addView(
            bar,
            FrameLayout.LayoutParams(barSize, barSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                // Half of the 46 dp bar size is subtracted so the bar is centred on the thumbnail.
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
        }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { topMargin = barH + vh + (14 * d).toInt() })
        // Trois barres squelettes sous le titre.
        repeat(3) { i ->
            c.addView(View(this).apply {
                val bg = GradientDrawable()
                bg.cornerRadius = 6 * d;
                bg.setColor(Color.parseColor("#1A1A22"))
                background = bg
                // The alpha fades by row: 0.9, 0.7, then 0.5.
                alpha = 0.9f - i * 0.2f
            }, FrameLayout.LayoutParams(
                (vw * when (i) {
                    0 -> .55f; 1 -> .80f; else -> .40f
                }).toInt(),
                (12 * d).toInt(),
                Gravity.TOP or Gravity.START
            ).apply {
                // 74 dp leaves room for a two-line title, and 18 dp is used without a title. Rows
                // are 22 dp apart: 12 dp tall plus a 10 dp gap.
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

        // Only an 11-character id of [A-Za-z0-9_-] is put into the image URL.
        if (vid.matches(Regex("[A-Za-z0-9_-]{11}"))) {
            thread {
                // Miniature de la vidéo, décodée hors du fil principal puis dévoilée en fondu.
                val bmp = try {
                    // A network error gives null, as does an image that cannot be decoded. The
                    // cover then simply stays without a picture.
                    URL("https://img.youtube.com/vi/$vid/maxresdefault.jpg").openStream().use {
                        BitmapFactory.decodeStream(it)
                    }
                } catch (_: Exception) {
                    null
                }
                if (bmp != null) ui.post {
                    // The bitmap is dropped if this cover was hidden or replaced meanwhile.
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
        val c = cover ?: return
        // Clearing cover first makes repeated calls and pending timers no-ops.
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

}
