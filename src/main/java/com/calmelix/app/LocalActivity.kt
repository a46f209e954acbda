/*
 * Shows the bundled local.html page in a full-screen WebView, opening the section named by the
 * "page" extra, and serves that page through the App bridge. Bridge calls arrive off the main
 * thread, so anything that touches views, starts activities or finishes is posted to the ui
 * handler, and results go back to the page through evaluateJavascript. Links, login, update and
 * playback are handed to MainActivity, after which this activity finishes. The rotation-vector
 * listener runs only between compass(true) and compass(false) or a pause, and pushes headings to
 * window.onHeading. Backup and restore go through system document pickers and complete in
 * onActivityResult.
 */
package com.calmelix.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the bundled local.html page (settings, downloads, library, about, ...)
 * and exposes app state to it through the "App" JavaScript bridge.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class LocalActivity : Activity(), SensorEventListener {
    private lateinit var web: WebView
    /**
     * Main-thread handler; bridge methods post through it because they are not called on the UI
     * thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    // Compass/qibla: only started on demand from JS.
    private var sm: SensorManager? = null
    /**
     * Reused 3x3 rotation matrix and azimuth/pitch/roll buffer, filled again on each sensor event
     * instead of allocating new arrays.
     */
    private val rot = FloatArray(9)
    private val ori = FloatArray(3)
    /**
     * Time of the last heading pushed to the page, used to drop events that come too soon after
     * it.
     */
    private var lastSent = 0L
    /**
     * Magnetic declination in degrees for the current city, set in startCompass and added to the
     * magnetic azimuth to give a true heading.
     */
    private var declination = 0.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowContentAccess = true
            settings.allowFileAccess = true
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Links outside the bundled assets are handed off to MainActivity.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Returning false lets the WebView load asset pages itself, so navigation
                    // between bundled files stays in this activity.
                    if (url.startsWith("file:///android_asset/")) return false
                    openInMain(url)
                    return true
                }
                // Recreate the Activity when the renderer process dies.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // Posted rather than called inline because this runs inside a WebView
                    // callback; returning true tells the system the crash was handled, so the app
                    // process is not killed.
                    ui.post { recreate() }
                    return true
                }
            }
            // The bridge appears to the page as window.App.
            addJavascriptInterface(Bridge(), "App")
        }
        setContentView(web)
        // A missing extra falls back to settings; the value becomes the URL fragment, e.g.
        // page=library loads local.html#library.
        val page = intent.getStringExtra("page") ?: "settings"
        web.loadUrl("file:///android_asset/local.html#$page")
    }

    /** App-lock follows this Activity's foreground state. */
    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { super.onStop(); AppLock.onStop() }
    /**
     * The compass is stopped before the WebView is destroyed, because sensor callbacks call into
     * web.
     */
    override fun onDestroy() { stopCompass(); AppLock.forget(this); web.destroy(); super.onDestroy() }
    /**
     * Because the compass stops on pause, the page must call compass(true) again after the
     * activity returns.
     */
    override fun onPause() { super.onPause(); stopCompass() }

    // === compass (heading needle on the qibla screen) ===
    private fun startCompass(): Boolean {
        // Returns false when there is no sensor service or no rotation-vector sensor, and
        // compass() passes that back to the page.
        val mgr = getSystemService(SensorManager::class.java) ?: return false
        val s = mgr.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return false
        // The current city's coordinates are read with first as latitude and second as longitude,
        // at altitude 0; the !! throws if the city key is not in CITIES.
        val c = Prayer.CITIES[Prayer.city()]!!
        declination = GeomagneticField(
            c.first.toFloat(), c.second.toFloat(), 0f,
            System.currentTimeMillis()
        ).declination
        // Stored before registering, so stopCompass can unregister even when registration reports
        // failure.
        sm = mgr
        return mgr.registerListener(this, s, SensorManager.SENSOR_DELAY_UI)
    }
    private fun stopCompass() {
        sm?.unregisterListener(this)
        sm = null
    }
    override fun onSensorChanged(e: SensorEvent) {
        val now = System.currentTimeMillis()
        // Events within 80 ms of the last sent heading are dropped, which caps page updates at
        // about 12 per second.
        if (now - lastSent < 80) return
        lastSent = now
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, ori)
        // ori[0] is the azimuth in radians; e.g. -1.0 rad is -57.3°, and adding a declination of
        // 1.5 gives -55.8.
        var azimuth = Math.toDegrees(ori[0].toDouble()) + declination
        // Kotlin's % keeps the sign, so 360 is added first: -55.8 becomes 304.2, and 361.0 wraps
        // to 1.0.
        azimuth = (azimuth + 360) % 360
        // Locale.US forces a dot as the decimal separator, so the number stays valid JavaScript in
        // any locale.
        val deg = "%.1f".format(Locale.US, azimuth)
        web.evaluateJavascript("window.onHeading&&window.onHeading($deg)", null)
    }
    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {
        // Unreliable or low accuracy (statuses at or below LOW) is reported to the page through
        // onCompassLow, if it defines one.
        if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW)
            web.evaluateJavascript("window.onCompassLow&&window.onCompassLow()", null)
    }

    /**
     * The callback receives the JSON-encoded result, so only a literal true from onBack keeps the
     * activity open; false, undefined or null finish it.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Let JS handle in-page back first; only exit when it doesn't.
        web.evaluateJavascript("window.onBack ? window.onBack() : false") { res -> if (res != "true") finish() }
    }

    /**
     * Posting lets this be called from the bridge thread and from background threads such as the
     * one loadFeed starts.
     */
    fun js(code: String) = ui.post { web.evaluateJavascript(code, null) }
    private fun toast(msg: String) = ui.post { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /** Opens the URL in MainActivity (CLEAR_TOP | SINGLE_TOP) and closes this page. */
    private fun openInMain(url: String) {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and delivers the URL
        // to it through onNewIntent rather than creating another instance.
        startActivity(Intent(this, MainActivity::class.java).setData(Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // AppLock sees every result first; if it claims the request code, nothing else runs.
        if (AppLock.onResult(requestCode, resultCode)) return
        // A picker closed without a choice normally returns no data and stops here.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_BACKUP -> try {
                // A null stream throws at the !! and is reported through the failure toast; use
                // closes the stream in every case.
                contentResolver.openOutputStream(uri)!!.use { it.write(Prefs.exportAll().toByteArray()) }
                toast("Backup save hoyeche")
            } catch (e: Exception) { toast("Backup fail: ${e.message}") }
            REQ_RESTORE -> try {
                val text = contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                Prefs.importAll(text)
                toast("Restore hoyeche")
                // Reloads the page so it reads every setting again from the restored values.
                js("location.reload()")
            } catch (e: Exception) { toast("Restore fail: ${e.message}") }
        }
    }

    inner class Bridge {
        @JavascriptInterface fun getSettings(): String = Prefs.settingsJson().toString()

        @JavascriptInterface fun set(k: String, v: String) {
            // Saved first so the jobs rescheduled below read the new value.
            Prefs.set(k, v)
            // Re-arm the jobs whose schedule depends on the changed setting.
            if (k == "new_video_notif") FeedJob.schedule(this@LocalActivity)
            if (k == "prayer_notify" || k == "prayer_city" || k == "mode") PrayerAlarm.schedule(this@LocalActivity)
            if (k == "app_lock") ui.post { AppLock.onStart(this@LocalActivity); AppLock.onStop() }
        }
        /**
         * Empty string when the package info or versionName is unavailable.
         */
        @JavascriptInterface fun version(): String = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        @JavascriptInterface fun toast(s: String) = this@LocalActivity.toast(s)
        /** Links on the publisher's site go to the external browser;
         *  everything else opens in MainActivity. */
        @JavascriptInterface fun open(url: String) = ui.post {
            // A plain substring match anywhere in the URL; a missing handler for the external view
            // is silently ignored.
            if (url.contains("publisher.example")) {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
            } else {
                openInMain(url)
            }
        }
        /** Returns the stored account name when YouTube login cookies exist,
         *  a generic "logged in" text when no name is stored, or "" otherwise. */
        @JavascriptInterface fun account(): String {
            val c = try {
                // Any exception or absent cookie string makes the method return an empty string.
                CookieManager.getInstance().getCookie("https://m.youtube.com")
            } catch (_: Exception) { null } ?: return ""
            // Either cookie name counts as logged in; a blank stored name falls back to the
            // generic text.
            return if (c.contains("SAPISID") || c.contains("LOGIN_INFO"))
                Prefs.sp.getString("acct_name", null)?.takeIf { it.isNotBlank() } ?: "Login kora ache"
            else ""
        }

        /**
         * The Boolean is ui.post's result, i.e. whether the task was queued, not whether login
         * started; the same holds for backup, restore and checkUpdate.
         */
        @JavascriptInterface fun login(): Boolean = ui.post {
            startActivity(Intent(this@LocalActivity, MainActivity::class.java)
                .setAction(MainActivity.ACTION_ACCOUNT)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }

        @JavascriptInterface fun getDownloads(): String = Prefs.downloads().toString()

        @JavascriptInterface fun deleteDownload(i: Int) {
            val arr = Prefs.downloads()
            // Out-of-range indexes do nothing. File URIs are deleted on disk and other URIs
            // through the content resolver; the entry is removed from the list even when that
            // delete fails.
            if (i in 0 until arr.length()) {
                val uri = Uri.parse(arr.getJSONObject(i).optString("uri"))
                try {
                    if (uri.scheme == "file") File(uri.path!!).delete()
                    else contentResolver.delete(uri, null, null)
                } catch (_: Exception) {}
                Prefs.removeDownload(i)
            }
        }

        @JavascriptInterface fun openExternal(i: Int) {
            val arr = Prefs.downloads()
            if (i !in 0 until arr.length()) return
            val d = arr.getJSONObject(i)
            try {
                // Read permission is granted so the receiving app can open content URIs; if no app
                // can handle the type, a toast is shown.
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(d.optString("uri")), d.optString("mime"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (_: Exception) { toast("Kholar moto app pawa jayni") }
        }

        // === Library: History / Playlists / Up Next ===
        @JavascriptInterface fun getLibrary(): String {
            // flushPos runs before the lists are read, so the returned data includes whatever it
            // writes.
            Prefs.flushPos()
            return JSONObject()
                .put("history", Prefs.history())
                .put("playlists", Prefs.playlists())
                .put("queue", Prefs.queue())
                .toString()
        }
        @JavascriptInterface fun removeHistory(i: Int) = Prefs.removeHistory(i)
        @JavascriptInterface fun clearHistory() = Prefs.clearHistory()
        @JavascriptInterface fun removeFromPlaylist(p: Int, i: Int) = Prefs.removeFromPlaylist(p, i)
        @JavascriptInterface fun deletePlaylist(p: Int) = Prefs.deletePlaylist(p)
        /**
         * Blank names are ignored and other names are trimmed.
         */
        @JavascriptInterface fun createPlaylist(name: String) { if (name.isNotBlank()) Prefs.createPlaylist(name.trim()) }
        @JavascriptInterface fun removeQueue(i: Int) {
            val arr = Prefs.queue()
            // An out-of-range index leaves the queue unchanged; otherwise the shortened array is
            // saved back whole.
            if (i in 0 until arr.length()) { arr.remove(i); Prefs.saveQueue(arr) }
        }
        @JavascriptInterface fun clearQueue() = Prefs.saveQueue(JSONArray())
        /** Plays the playlist's first item and saves the rest as the queue. */
        @JavascriptInterface fun playPlaylist(p: Int) {
            val arr = Prefs.playlists()
            if (p !in 0 until arr.length()) return
            val items = arr.getJSONObject(p).getJSONArray("items")
            // Empty playlists do nothing. For items [a, b, c], the queue becomes [b, c] and a is
            // opened.
            if (items.length() == 0) return
            val rest = JSONArray()
            for (i in 1 until items.length()) rest.put(items.get(i))
            Prefs.saveQueue(rest)
            // Posted because openInMain starts an activity and finishes this one.
            ui.post { openInMain("https://m.youtube.com/watch?v=" + items.getJSONObject(0).optString("id")) }
        }
        /** Plays the item popped from the top of "Up Next". */
        @JavascriptInterface fun playQueue() {
            // Nothing happens when the queue is empty.
            val next = Prefs.popQueue() ?: return
            ui.post { openInMain("https://m.youtube.com/watch?v=" + next.optString("id")) }
        }

        // === Islamic mode + key/value storage for the page ===
        @JavascriptInterface fun isIslamic(): Boolean = Prefs.islamic()
        /**
         * Page keys get a kv_ prefix to keep them apart from other stored values; missing keys
         * read as an empty string.
         */
        @JavascriptInterface fun kvGet(k: String): String = Prefs.sp.getString("kv_$k", "") ?: ""
        /**
         * Values longer than 20000 characters are cut to that length.
         */
        @JavascriptInterface fun kvSet(k: String, v: String) = Prefs.sp.edit().putString("kv_$k", v.take(20000)).apply()

        // === Prayer times ===
        @JavascriptInterface fun prayerInfo(): String = try { Prayer.json().toString() } catch (e: Exception) { "{}" }
        @JavascriptInterface fun qibla(): Double = Prayer.qibla()

        // === Compass / qibla needle (sensor lives here, not in JS) ===
        @JavascriptInterface fun compass(on: Boolean): Boolean {
            var ok = true
            // Runs on the WebView's bridge thread: wait briefly for the UI
            // thread so JS gets whether the compass actually started.
            val latch = CountDownLatch(1)
            ui.post {
                ok = if (on) startCompass() else { stopCompass(); true }
                latch.countDown()
            }
            // Waits at most 500 ms; on timeout the method returns whatever ok holds at that
            // moment.
            latch.await(500, TimeUnit.MILLISECONDS)
            return ok
        }
        @Suppress("DEPRECATION")
        @JavascriptInterface fun vibrate(ms: Int) {
            try {
                val v = getSystemService(Vibrator::class.java)
                // API 26 and above use VibrationEffect with the default amplitude; older versions
                // use the millisecond overload. Any error is ignored.
                if (Build.VERSION.SDK_INT >= 26)
                    v.vibrate(VibrationEffect.createOneShot(ms.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
                else v.vibrate(ms.toLong())
            } catch (_: Exception) {}
        }

        // === My Channels ===
        @JavascriptInterface fun getSubs(): String = Prefs.subs().toString()
        @JavascriptInterface fun removeSub(i: Int) = Prefs.removeSub(i)
        @JavascriptInterface fun loadFeed() {
            // Runs on a background thread so the bridge call returns at once; a failure sends an
            // empty array, and the feed text is inserted straight into the script as a literal.
            thread {
                val feed = try { Subs.feed().toString() } catch (e: Exception) { "[]" }
                js("window.onFeed && window.onFeed($feed)")
            }
        }

        // === Backup / restore ===
        @JavascriptInterface fun backup(): Boolean = ui.post {
            // The chosen document URI comes back in onActivityResult under REQ_BACKUP.
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "calmelix-backup.json"), REQ_BACKUP)
        }
        @JavascriptInterface fun restore(): Boolean = ui.post {
            // Any file type may be picked; its UTF-8 text is passed to Prefs.importAll.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_RESTORE)
        }

        // === About ===
        @JavascriptInterface fun checkUpdate(): Boolean = ui.post {
            // Hand off to MainActivity with the UPDATE action.
            startActivity(Intent(this@LocalActivity, MainActivity::class.java)
                .setAction(MainActivity.ACTION_UPDATE)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            // Finishes so that MainActivity becomes the visible screen.
            finish()
        }
        @JavascriptInterface fun updateFilters() {
            // Each message from the callback is shown through toast, which posts to the main
            // thread, so the callback may run on any thread.
            Updater.updateFilters { msg -> toast(msg) }
        }
        @JavascriptInterface fun filterInfo(): String =
            JSONObject().put("version", Filters.remoteVersion).put("time", Prefs.sp.getLong("filters_time", 0L)).toString()
    }

    companion object {
        /**
         * These codes must differ from any code that AppLock.onResult claims, because it is
         * checked first in onActivityResult.
         */
        const val REQ_BACKUP = 71
        const val REQ_RESTORE = 72
    }
}
