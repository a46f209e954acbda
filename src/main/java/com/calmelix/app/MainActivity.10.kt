package com.calmelix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : Activity() {

    internal val ui = Handler(Looper.getMainLooper())

    private var locked = false
    private var customView: View? = null
    @Volatile var isPlaying = false

    private var cover: View? = null
    internal var mini: WebView? = null
    private var stash: WebView? = null
    internal lateinit var webView: WebView

    @Volatile var videoId: String? = null
    @Volatile var title = ""
    private lateinit var chrome: WebChromeClient
    private var sleepEnd = false
    private val sleepRunnable = Runnable { runCmd("pause") }
    private var autoPlayUntil = 0L
    private val brandPool: ExecutorService = Executors.newCachedThreadPool()

    private fun toMobileUrl(u: String): String {
        val uri = Uri.parse(u)
        return when {
            uri.host?.contains("") == true ->
                "https://m.youtube.com/watch?v=" + uri.path?.trim(*charArrayOf())
            uri.host?.contains("youtube.com") == true -> {
                var next = u
                    .replace("", "://m.youtube.com")
                    .replace("://youtube.com", "://m.youtube.com")
                // shorts are opened as normal watch pages when hidden
                if (uri.path?.startsWith("/shorts/") == true && Prefs.b("hide_shorts"))
                    next = "https://m.youtube.com/watch?v=" +
                        uri.path!!.removePrefix("/shorts/").trim(*charArrayOf())
                next
            }
            else -> "https://m.youtube.com/"
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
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

    companion object { var instance: WeakReference<MainActivity>? = null }

    override fun onSaveInstanceState(outState: Bundle) {
        // the WebView may not be set up yet
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) try { webView.saveState(outState) } catch (_: Exception) {}
    }

    override fun onDestroy() {
        if (!::webView.isInitialized) { super.onDestroy(); return }
        AppLock.forget(this)
        ui.removeCallbacks(sleepRunnable)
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
            MediaService.state=MediaService.State(p,t,a,id,(pos*1000).toLong(),(du*1000).toLong())
            if(changed||p) ui.post{MediaService.refresh(this@MainActivity,changed)}
        }
        @JavascriptInterface fun onState(playing:Boolean,t:String,author:String,id:String,pos:Double,dur:Double){
            // never let an exception escape into the JS bridge thread
            try{onState0(playing,t,author,id,pos,dur)}catch(e: Exception){Log.w("","onState",e)}
        }
        // fetched on a background thread
        @JavascriptInterface fun getSegments(id:String){thread(block=getSegmentsTask(id,this@MainActivity,this))}
        @JavascriptInterface fun getDislikes(id:String){thread(block=getDislikesTask(id,this@MainActivity,this))}
        // DeArrow: community title and thumbnail for a video
        @JavascriptInterface fun getBranding(id:String){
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
            ui.post{owner.evalSafe("window.__ytcBrand&&window.__ytcBrand(${JSONObject.quote(id)},${JSONObject.quote(t)},${JSONObject.quote(thumb)});")}
        }}catch(_:Exception){} // pool may have been shut down between check and execute() — drop it
        }
        // volume/brightness gesture: waits up to 300 ms for the UI thread's result
        @JavascriptInterface fun gesture(type:String,delta:Double):Int{
            var r=0;val l=CountDownLatch(1)
            ui.post{r=if(type=="")changeVolume(delta.toFloat())else changeBrightness(delta.toFloat());l.countDown()}
            l.await(300,TimeUnit.MILLISECONDS)
            return r}
        // with keep_home, watch links from the main page open in the separate player
        @JavascriptInterface fun openVideo(url:String):Boolean = openVideo(url,"")
        @JavascriptInterface fun openVideo(url:String,t:String):Boolean {
            if (!Prefs.b("keep_home") || stash != null) return false
            if (owner != webView) return false // only the main page may open the player
            if (url.startsWith("https://m.youtube.com/watch") ||
                url.startsWith("https://www.youtube.com/watch")) {
                ui.post { openPlayer(url.replace("", "://m.youtube.com"), t) }
                return true
            }
            return false
        }

        @JavascriptInterface fun setSpeed(s:String) { if (s.toFloatOrNull() != null) Prefs.set("speed", s) }
        @JavascriptInterface fun sleepDone():Boolean = ui.post {
            sleepEnd = false; toast("Video shesh. Sleep timer bondho kora holo 🌙")
        }
        @JavascriptInterface fun toast(s:String):Boolean=this@MainActivity.toast(s)
        @JavascriptInterface fun autoPlayDone() { autoPlayUntil = 0 }
        @JavascriptInterface fun openLocal(page:String){ if (page in listOf("islamic","library","settings","downloads","subs")) ui.post{this@MainActivity.openLocal(page)} }
        @JavascriptInterface fun addHistory(id: String, t: String, ch: String) { if (Prefs.b("history") && !Prefs.b("incognito")) Prefs.addHistory(id, t, ch) }
        @JavascriptInterface fun histPos(id: String, pos: Double, dur: Double) { Prefs.histPos(id, pos, dur) }
        // video ended: play the next queued item, otherwise reapply the settings
        @JavascriptInterface fun queueNext() { ui.post { if (!playNextInQueue()) applyCfg() } }
        // item menu requested by the page
        @JavascriptInterface fun itemMenu(id: String, t: String, ch: String) { ui.post { this@MainActivity.itemMenu(id, t, ch) } }
        // add a channel to the Islamic mode allow list
        @JavascriptInterface fun allowChannel(name: String) {
            val cur = Prefs.lines("islamic_allow")
            if (!name.isBlank() && cur.none { it.equals(name, true) }) Prefs.set("islamic_allow", (cur + name).joinToString("\n"))
            ui.post { applyCfg(); toast("\"$name\" Islamic mode-e allow kora holo") }
        }
    }
}
