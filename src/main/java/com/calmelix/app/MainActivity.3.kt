package com.calmelix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.min

class MainActivity : Activity() {

    companion object {
        var instance: WeakReference<MainActivity>? = null
    }

    lateinit var webView: WebView; private set
    private lateinit var root: FrameLayout
    private lateinit var fab: ImageButton
    private val uiHandler = Handler(Looper.getMainLooper())

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var lastUrl: String? = null

    @Volatile private var isPlaying = false
    @Volatile private var videoId = ""
    private var mini: WebView? = null; private var miniBox: FrameLayout? = null
    private var stash: WebView? = null
    /**
     * Video URLs go to the mini player first; while a player sits over the stashed page, any URL
     * loads in that player. Only with "keep_home" set does a video open a new player above the
     * current page.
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

    private fun closePlayer(): Boolean {
        hideCover(true)
        // Returns false when no page is stashed under the player, so the caller can handle the
        // close in another way.
        val s = stash ?: return false
        val old = webView
        stash = null
        try { old.evaluateJavascript("window.__ytcCmd&&window.__ytcCmd('pause')", null) } catch (_: Exception) {}
        s.visibility = View.VISIBLE
        webView = s
        pauseAllIn(s)
        // Captured before the swap so the fade-out end action removes and destroys the player, not
        // the restored page.
        val cur = old
        old.animate().alpha(0f).translationY(60 * resources.displayMetrics.density)
            .setDuration(180).withEndAction {
                try { root.removeView(cur); cur.destroy() } catch (_: Exception) {}
            }.start()
        isPlaying = false; videoId = ""; keepScreenOn(false)
        MediaService.state = MediaService.state.copy(false)
        MediaService.refresh(this, true)
        stopService(Intent(this, MediaService::class.java))
        applyCfg(); updatePip()
        return true
    }

    private fun dropStash() {
        val s = stash ?: return
        stash = null
        try { root.removeView(s); s.destroy() } catch (_: Exception) {}
    }

    fun enterMini() {
        hideCover(true)
        val wv = webView
        var target: String? = null
        val bl = wv.copyBackForwardList()
        // Walks back from the entry before the current one to the most recent http page that is
        // neither a watch nor a shorts page, for the page shown behind the mini player.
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
        // The mini player is 58% of the shorter side, never under 200dp. With a 1080x2340 root at
        // density 3 this gives minW 626, minH 352 and a scale of about 0.58.
        val minW = (min(root.width, root.height) * 0.58f).toInt().coerceAtLeast((200 * density).toInt())
        val minH = minW * 9 / 16
        val scale = minW.toFloat() / vidW

        // 1) 当前网页缩放成小窗（圆角裁剪）
        wv.evaluateJavascript("document.documentElement.classList.add('ytc-pip');window.scrollTo(0,0);", null)
        // The page keeps a full-width 16:9 layout (1080x607 here) and is shrunk by scale, so it
        // renders as it would at full size.
        val wvLP = FrameLayout.LayoutParams(vidW, vidH, Gravity.TOP or Gravity.START)
        wv.layoutParams = wvLP
        wv.pivotX = 0f; wv.pivotY = 0f
        wv.scaleX = scale; wv.scaleY = scale
        wv.elevation = 16f
        wv.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                // The radius is divided by scale so that the corners still measure 10dp after the
                // view is scaled down.
                o.setRoundRect(0, 0, v.width, v.height, 10 * density / scale)
            }
        }
        wv.clipToOutline = true

        // 2) 主 webView：有 stash 就瞬切；没有就光标页新建叠在下面
        val s = stash
        // A stashed page still on a watch URL is sent to target, so the main page does not keep a
        // video of its own.
        if (s != null) { stash = null; s.visibility = View.VISIBLE; webView = s; pauseAllIn(s); if ((s.url ?: "").contains("/watch")) s.loadUrl(target) }
        else { webView = buildWebView(); root.addView(webView, 0, FrameLayout.LayoutParams(-1, -1)); webView.loadUrl(target) }

        // 3) 外框叠在视频上方，3 个按钮
        val box = FrameLayout(this).apply { elevation = 17f }
        val tapLayer = View(this)
        box.addView(tapLayer, FrameLayout.LayoutParams(-1, -1))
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

        // Inserted at the fab's index, so the fab stays drawn above the mini player.
        root.addView(box, root.indexOfChild(fab), FrameLayout.LayoutParams(minW, minH, Gravity.TOP or Gravity.START))
        val startX = (root.width - minW - 10 * density); val startY = (root.height - minH - 70 * density)
        fun place(tx: Float, ty: Float) {
            // Clamps both views together so the mini player never leaves the root's bounds.
            val cx = tx.coerceIn(0f, (root.width - minW).toFloat()); val cy = ty.coerceIn(0f, (root.height - minH).toFloat())
            wv.translationX = cx; wv.translationY = cy; box.translationX = cx; box.translationY = cy
        }
        place(startX, startY)

        var dx = 0f; var dy = 0f; var sx = 0f; var sy = 0f; var moved = false
        tapLayer.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dx = box.translationX - e.rawX; dy = box.translationY - e.rawY; sx = e.rawX; sy = e.rawY; moved = false }
                // Dragging starts only after a 10dp move. A touch released before that counts as a
                // tap and expands the player.
                MotionEvent.ACTION_MOVE -> { if (abs(e.rawX - sx) > 10 * density || abs(e.rawY - sy) > 10 * density) moved = true; if (moved) place(e.rawX + dx, e.rawY + dy) }
                MotionEvent.ACTION_UP -> if (!moved) expandMini()
            }
            true
        }

        miniBox = box; mini = wv
        applyCfg()
        runCmd("want:1")
        // Runs only if this same view is still the mini player 700 ms later.
        uiHandler.postDelayed({ if (mini === wv) wv.evaluateJavascript("(function(){var v=document.querySelector('video');if(v&&v.paused)v.play();})()", null) }, 700)
    }

    fun expandMini() {
        val wv = mini ?: return
        mini = null; miniBox?.let { root.removeView(it) }; miniBox = null
        // The full page becomes the hidden stash when there is none yet. Otherwise it is
        // discarded, because a stash already exists.
        if (stash == null) { webView.visibility = View.INVISIBLE; stash = webView }
        else { root.removeView(webView); try { webView.destroy() } catch (_: Exception) {} }
        wv.layoutParams = FrameLayout.LayoutParams(-1, -1)
        wv.scaleX = 1f; wv.scaleY = 1f; wv.translationX = 0f; wv.translationY = 0f; wv.elevation = 0f
        wv.clipToOutline = false; wv.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        webView = wv
        wv.evaluateJavascript("document.documentElement.classList.remove('ytc-pip');", null)
    }

    private fun closeMini(dead: Boolean = false) {
        val wv = mini ?: return
        mini = null; miniBox?.let { root.removeView(it) }; miniBox = null
        // With dead set, the view is not sent the pause command and is not destroyed.
        if (!dead) {
            // 先让页面暂停，稍后再移除并销毁小窗
            try { wv.evaluateJavascript("window.__ytcCmd&&window.__ytcCmd('pause');", null) } catch (_: Exception) {}
            uiHandler.postDelayed({ try { root.removeView(wv); wv.destroy() } catch (_: Exception) {} }, 300)
        }
        isPlaying = false; videoId = ""; keepScreenOn(false)
        MediaService.state = MediaService.state.copy(false)
        MediaService.refresh(this, true)
        stopService(Intent(this, MediaService::class.java))
    }

    // ── 网页重建 ──────────────────────────────────────────────
    private fun recreateWebView(dead: Boolean = false) {
        val url = if (dead) lastUrl else (runCatching { webView.url }.getOrNull()?.takeIf { it.startsWith("http") } ?: lastUrl)!!
        customView?.let { v ->
            val parent = v.parent as? ViewGroup
            parent?.removeView(v)
            customView = null
            customViewCallback = null
            setButtons(0)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        val old = webView
        try { root.removeView(old) } catch (_: Exception) {}
        if (!dead) try { old.destroy() } catch (_: Exception) {}
        webView = buildWebView()
        // Index 0 keeps the page below the overlays and the fab.
        root.addView(webView, 0, FrameLayout.LayoutParams(-1, -1))
        webView.loadUrl(url)
    }

}
