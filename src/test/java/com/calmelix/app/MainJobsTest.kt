/*
 * Drives MainActivity under Robolectric the way a user would and checks what lands in the WebView
 * shadow, Prefs, dialogs, toasts and started activities. Each test resets Prefs, starts the
 * activity through TestSupport, then idles the main looper so posted work has run before any
 * assertion. Helpers walk the view tree to find views by text or content description and tap them
 * with synthetic touch events. They also read the page config back out of the last script handed
 * to evaluateJavascript. The page side is played by calling the JavaScript bridge registered as
 * "YTC" directly and by answering evaluateJavascript callbacks.
 */
package com.calmelix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** MainActivity's own jobs, run as a user does: tap the menu button, pick a row, press back, send a link. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    /**
     * Default video id. watch() builds mobile watch URLs from it, and several tests compare loaded
     * URLs against watch() or watch(otherId).
     */
    private val ID = "M7lc1UVf-VE"
    private val HOME = "https://m.youtube.com/"
    private fun watch(id: String = ID) = "https://m.youtube.com/watch?v=$id"
    /**
     * Set only by start() or by a test assigning TestSupport.startMain directly. Reading act, web
     * or bridge before that throws UninitializedPropertyAccessException.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * These are getters, not stored values, because the activity swaps its webView (overlay
     * player, mini player, renderer rebuild). This way web always shadows whichever WebView is
     * current at the time of the call.
     */
    private val act get() = ctl.get()
    private val web get() = shadowOf(act.webView)
    private val bridge get() = web.getJavascriptInterface("YTC") as MainActivity.Bridge
    private val app get() = TestSupport.app

    /**
     * Clears stored settings before every test so a value set in one test cannot change another's
     * result.
     */
    @Before fun setUp() = TestSupport.resetPrefs()

    /**
     * Replaces ctl with a fresh activity and idles. The previous activity is not paused or
     * destroyed here.
     */
    private fun start(i: Intent = Intent(Intent.ACTION_MAIN)) { ctl = TestSupport.startMain(i); idle() }
    private fun idle() = TestSupport.idle()
    /**
     * Advances the main looper's fake clock by ms, running every delayed post that falls due in
     * that span. Tests use this for splash, sleep timer and dialog delays.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Depth-first and parent before children. The sequence is lazy, so first and firstOrNull stop
     * at the first match. Views that are GONE or INVISIBLE are still visited.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
    /**
     * Exact text match. Returns null when nothing matches, which the assertions read as "not on
     * screen".
     */
    private fun text(v: View, t: String) = views(v).filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }
    private val screen get() = act.window.decorView
    /**
     * Found even when GONE, since views() ignores visibility, so tests can assert its visibility
     * after a lock. Throws NoSuchElementException if no view carries this description.
     */
    private val fab get() = views(screen).first { it.contentDescription == "CalmeLix menu" }
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Joins every TextView text in the latest dialog with "|", so contains() can check for any
     * label in the open sheet.
     */
    private fun dialogText() = views(dialog()).filterIsInstance<TextView>().joinToString("|") { it.text }
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /** Activities started since the last call, newest first. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    private fun tap(v: View) {
        // DOWN then UP at (5,5) in the view's own coordinates lets View's touch handling raise a
        // click. The idle that follows runs the click, which View posts rather than running
        // inline.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, 5f, 0))
        idle()
    }
    /** Taps the tile or row showing [label] (a row label may carry a "(…)" note) in the open sheet. */
    private fun pick(label: String) {
        // Accepts the exact label or the label followed by " (". For example, "Save" matches "Save
        // (2)" but not "Saved". When nothing matches, the error lists the whole sheet text.
        var v: View = views(dialog()).filterIsInstance<TextView>()
            .firstOrNull { it.text.toString().let { t -> t == label || t.startsWith("$label (") } } ?: error("no $label in ${dialogText()}")
        // The label is often a child of the clickable tile or row, so the loop climbs to the first
        // clickable ancestor. If none is clickable, the cast of the root's non-View parent throws.
        while (!v.isClickable) v = v.parent as View
        v.performClick(); idle()
    }
    /**
     * Opens the sheet with the menu button, then picks each label in turn against the latest
     * dialog. A path such as ("Speed", "1.5x") therefore reaches a sub-sheet.
     */
    private fun menu(vararg path: String) { tap(fab); path.forEach(::pick) }
    /** The page config of the last script the app handed the page (inject or applyCfg). */
    private fun cfg(): JSONObject {
        // The injected script starts with the prune asset, so that prefix is stripped first.
        // JSONTokener.nextValue then reads just the object after the marker and ignores any script
        // text that follows it.
        val js = web.lastEvaluatedJavascript.removePrefix(asset("calmelix_prune.js"))
        return JSONTokener(js.substringAfter("window.__ytcCfg=")).nextValue() as JSONObject
    }
    /**
     * Reads a bundled asset as one string, closing the reader afterwards.
     */
    private fun asset(n: String) = app.assets.open(n).bufferedReader().use { it.readText() }
    /** The page answers the last evaluateJavascript with a JSON string, as WebView encodes it. */
    private fun answer(v: Any) { web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(v.toString())); idle() }
    /**
     * Reports playing state p for a video at 5 s of 100 s, with title "Nature Walk" and channel
     * "Calm Nature", as the page script would.
     */
    private fun playing(p: Boolean) { bridge.onState(p, "Nature Walk", "Calm Nature", ID, 5.0, 100.0); idle() }
    /**
     * The "id" field of each object in the array, in array order.
     */
    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getString("id") }

    // ── start ──
    @Test fun startInjectsScriptsWithSettingsShowsButtonsAndSplash() {
        // Set before start so the first injected config already carries them. cfg() shows speed as
        // the string "1.5" and the blocked channel as the first entry of blockCh.
        Prefs.set("speed", "1.5"); Prefs.set("block_channels", "Spam TV")
        start()
        val client = web.webViewClient
        // The script is injected from onPageStarted. The assertion below requires the prune asset
        // at the start and calmelix.js at the end, with the config between them.
        client.onPageStarted(act.webView, HOME, null)
        val js = web.lastEvaluatedJavascript
        assertTrue(js.startsWith(asset("calmelix_prune.js")) && js.endsWith(asset("calmelix.js")))
        assertEquals("1.5", cfg().getString("speed"))
        assertEquals("Spam TV", cfg().getJSONArray("blockCh").getString(0))
        assertNotNull(text(screen, "AD-FREE  ·  BACKGROUND  ·  ULTRA"))
        assertTrue(shadowOf(act).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.RECORD_AUDIO))
        // The splash stays until onPageFinished plus a delay; one second of looper time is enough
        // for it to be removed.
        client.onPageFinished(act.webView, HOME); later(1000)
        assertNull("splash gone once the page is up", text(screen, "AD-FREE  ·  BACKGROUND  ·  ULTRA"))
        tap(views(screen).first { it.contentDescription == "Voice command" })
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started().first().action)
        tap(fab)
        assertTrue(dialogText().contains("PLAYBACK"))
    }

    @Test fun recordedCrashOpensCrashActivityWhoseCopyAndRestartWork() {
        // Calls the installed default handler directly, as an uncaught crash would. The next
        // MainActivity finishes at once and starts CrashActivity.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom report"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val crash = Robolectric.buildActivity(CrashActivity::class.java, started().single()).setup().get()
        // Once CrashActivity has taken the report, the stored crash is cleared, so later starts do
        // not show it again.
        assertFalse("the report is shown once", App.hasCrash(app))
        text(crash.window.decorView, "📋  Report copy koro")!!.performClick()
        assertTrue(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("RuntimeException: boom report"))
        text(crash.window.decorView, "▶  Abar kholo")!!.performClick()
        val again = started().single()
        assertEquals(MainActivity::class.java.name, again.component!!.className)
        // The restart intent clears the task and CrashActivity finishes. With no crash recorded,
        // the new MainActivity stays open.
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && crash.isFinishing)
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, again).setup().get().isFinishing)
    }

    @Test fun closedActivityLeavesNoMinuteTickBehind() {
        Prefs.set("mode", "islamic")
        // Islamic mode runs a per-minute tick. After destroy, the test evaluates a marker script
        // and advances two minutes of looper time. Any tick still scheduled would evaluate a newer
        // script and replace the marker.
        start(); ctl.pause().stop().destroy()
        act.webView.evaluateJavascript("closed", null); later(120_000)
        assertEquals("closed", web.lastEvaluatedJavascript)
    }

    @Test fun firstStartShowsTheWelcomeSheetOnce() {
        // welcomed = false makes this a first start. The welcome sheet appears within three
        // seconds of looper time.
        ctl = TestSupport.startMain(welcomed = false); later(3000)
        assertTrue(dialogText().contains("Shuru korun"))
        pick("Shuru korun")
        val shown = ShadowDialog.getShownDialogs().size
        // A second activity within five more seconds adds no dialog, so the count of shown dialogs
        // stays the same.
        Robolectric.buildActivity(MainActivity::class.java).setup(); later(5000)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    // ── links ──
    @Test fun linksAndSharedTextLoadTheMobilePage() {
        // With keep_home off, links load into the main WebView instead of an overlay player. The
        // assertion message is the link itself, so a failure names the case.
        Prefs.set("keep_home", "false")
        // Short links lose their query (the "si" part), shorts paths become watch URLs, the watch
        // "t" parameter is kept, and channel paths load unchanged.
        mapOf("https://youtu.be/$ID?si=abc" to watch(), "https://www.youtube.com/watch?v=$ID&t=5" to "${watch()}&t=5",
            "https://youtube.com/shorts/$ID/" to watch(), "https://m.youtube.com/@calmnature" to "https://m.youtube.com/@calmnature"
        ).forEach { (link, want) -> start(Intent(Intent.ACTION_VIEW, Uri.parse(link))); assertEquals(link, want, web.lastLoadedUrl) }
        // For shared text, the link is taken out of surrounding words.
        start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Dekho: https://www.youtube.com/shorts/$ID"))
        assertEquals(watch(), web.lastLoadedUrl)
        // newIntent loads into the running activity without a restart.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/dQw4w9WgXcQ"))); idle()
        assertEquals(watch("dQw4w9WgXcQ"), web.lastLoadedUrl)
        // When shared text holds no link, the activity falls back to HOME and explains this in a
        // toast.
        start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link here"))
        assertEquals(HOME, web.lastLoadedUrl); assertEquals("Ei text-e kono YouTube link nei", toast())
    }

    @Test fun keepHomeOpensWatchLinkInOverlayPlayerAndBackClosesIt() {
        // keep_home keeps its reset value here. mini_player is off so that back closes the overlay
        // player instead of shrinking it.
        Prefs.set("mini_player", "false")
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$ID")))
        later(500)
        val home = views(screen).filterIsInstance<WebView>().first()
        val player = act.webView
        assertNotSame(home, player)
        assertEquals(HOME, shadowOf(home).lastLoadedUrl); assertEquals(watch(), web.lastLoadedUrl)
        // The home WebView stays loaded but INVISIBLE under the player, and act.webView points at
        // the player.
        assertEquals(View.INVISIBLE, home.visibility)
        act.onBackPressed(); later(500)
        // After back, the player is detached and the home view is current and visible again.
        assertSame(home, act.webView); assertEquals(View.VISIBLE, home.visibility); assertNull(player.parent)
    }

    @Test fun copiedLinkIsOfferedAndOpened() {
        start()
        // A link inside clipboard text is offered when the window gains focus, after a short
        // delay.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "dekho https://youtu.be/$ID"))
        act.onWindowFocusChanged(true); later(500)
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(watch(), web.lastLoadedUrl)
        act.onWindowFocusChanged(true); later(500)
        // A second focus with the same clip shows no further dialog, so only one dialog has been
        // shown in total.
        assertEquals("the same link is offered once", 1, ShadowDialog.getShownDialogs().size)
    }

    // ── menu sheet ──
    @Test fun menuTilesAndRowsDoWhatTheySay() {
        start(); playing(false)
        // Draining started() first means started().last() inside check sees only activities
        // launched by this row.
        fun row(label: String, check: () -> Unit) { started(); menu(label); check() }
        fun shows(s: String) = assertTrue(dialogText(), dialogText().contains(s))
        fun opens(page: String) = assertEquals(page, started().last().getStringExtra("page"))
        row("Audio mode") { assertTrue(Prefs.b("audio_only") && cfg().getBoolean("audioOnly")) }
        row("Loop") { assertTrue(cfg().getBoolean("loop")) }
        row("Voice") { assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started().last().action) }
        row("Sleep") { shows("Ei video shesh hole") }
        row("Save") { shows("Watch later-e rakho") }
        row("Speed") { shows("2.5x") }
        row("Quality") { shows("1080p") }
        row("Sleep timer") { shows("90 minute") }
        row("Channel") { shows("Ei channel block koro") }
        row("Library") { opens("library") }
        row("Subscriptions feed") { opens("subs") }
        row("Downloads") { opens("downloads") }
        row("Settings") { opens("settings") }
        row("CalmeLix website") { assertEquals(Intent.ACTION_VIEW, started().last().action) }
        // No earlier row reloads, so the reload counter is exactly 1 here.
        row("Reload") { assertEquals(1, web.reloadInvocations) }
        row("Google account diye login") { shows("Google diye login korun") }
        // A stored update record makes a row appear labelled with its "name", and the row opens a
        // sheet titled with that name.
        Prefs.set("app_update_json", """{"name":"7.5","code":32,"notes":"- Notun","apk":"https://x.example/a.apk"}""")
        row("Update ache: 7.5") { shows("CalmeLix 7.5") }
        Prefs.set("mode", "islamic")
        row("Namaz · Tasbih · Qibla") { opens("islamic") }
        Prefs.set("mode", "general")
        // A watch URL carrying a list parameter makes the playlist-download row appear.
        act.webView.loadUrl("${watch()}&list=PLstandin0001")
        row("Pura playlist download") { shows("Playlist-er shob video ki hishebe namaben?") }
        Prefs.enqueue("dQw4w9WgXcQ", "Test video", "Chan", false)
        // Picking the queue row loads the queued video and removes it, leaving the queue empty.
        row("Queue-r porer video") { assertEquals(watch("dQw4w9WgXcQ"), web.lastLoadedUrl); assertEquals(0, Prefs.queue().length()) }
        // Either text is accepted, since the download row may show the search step or the choice
        // sheet.
        row("Download") { assertTrue(listOf("Download option khoja hocche…", "Ki download korben?").any { dialogText().contains(it) }) }
    }

    @Test fun speedAndQualitySheetsStoreTheChoiceAndReapplyTheConfig() {
        start()
        menu("Speed", "1.5x")
        // Both the stored preference and the re-applied page config hold the string "1.5".
        assertEquals("1.5", Prefs.s("speed")); assertEquals("1.5", cfg().getString("speed"))
        menu("Quality", "720p")
        assertEquals("hd720", cfg().getString("quality"))
        // The 720p choice is written as "hd720" to exactly one of the two per-network quality
        // keys.
        assertEquals(1, listOf("quality_wifi", "quality_data").count { Prefs.s(it) == "hd720" })
    }

    @Test fun sleepTimerPresetsEndOfVideoAndSleepNow() {
        start()
        menu("Sleep timer", "15 minute")
        // 14 minutes into the 15-minute timer, no pause has been sent.
        later(14 * 60_000L)
        assertFalse(web.lastEvaluatedJavascript.contains("pause"))
        // 61 s more brings the clock to 15:01, past the deadline. The pause command is then the
        // last script, along with a good-night toast.
        later(61_000)
        assertEquals("window.__ytcCmd&&window.__ytcCmd(\"pause\");", web.lastEvaluatedJavascript)
        assertTrue(toast().contains("Shubho ratri"))
        menu("Sleep timer", "Ei video shesh hole")
        assertTrue(cfg().getBoolean("sleepEnd"))
        // The page reports the end of the video through the bridge. The app answers with a toast,
        // since sleepEnd was set.
        bridge.sleepDone(); idle()
        assertTrue(toast().startsWith("Video shesh"))
        menu("Sleep timer", "Bondho")
        assertFalse(cfg().getBoolean("sleepEnd"))
    }

    @Test fun saveToWatchLaterNewPlaylistPlayNextAndQueue() {
        start(); playing(false)
        // Each save picks a row, then answers the page's title/channel query. The title "Nature
        // Walk - YouTube" is stored as "Nature Walk".
        fun save(row: String) { menu("Save", row); answer(JSONArray(listOf("Nature Walk - YouTube", "Calm Nature"))) }
        save("Watch later-e rakho")
        // Watch later is the first stored playlist.
        val wl = Prefs.playlists().getJSONObject(0).getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(ID, "Nature Walk", "Calm Nature"), listOf("id", "title", "channel").map(wl::getString))
        save("Playlist-e add koro")
        // Item 1 of the playlist chooser starts a new playlist. The name comes from the dialog's
        // EditText and is confirmed with the positive button.
        shadowOf(alert()).clickOnItem(1); idle()
        views(alert().window!!.decorView).filterIsInstance<EditText>().first().setText("Quran")
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val pl = Prefs.playlists().getJSONObject(1)
        assertEquals("Quran", pl.getString("name")); assertEquals(listOf(ID), ids(pl.getJSONArray("items")))
        Prefs.enqueue("aqz-KE-bpKQ", "Surah Rahman", "Quran", false)
        save("Queue-r shesh-e add koro")
        assertEquals(listOf("aqz-KE-bpKQ", ID), ids(Prefs.queue()))
        // Play next moves ID to the front rather than adding a second copy. The queue goes from
        // [aqz, ID] to [ID, aqz], and the page config reports queueLen 2.
        save("Er pore cholbe (play next)")
        assertEquals(listOf(ID, "aqz-KE-bpKQ"), ids(Prefs.queue()))
        assertEquals(2, cfg().getInt("queueLen"))
        menu("Queue-r porer video")
        assertEquals(watch(), web.lastLoadedUrl); assertEquals(listOf("aqz-KE-bpKQ"), ids(Prefs.queue()))
        // The page's per-item menu, item 0, puts the given video at the front of the queue.
        bridge.itemMenu("dQw4w9WgXcQ", "Test video", "Chan"); idle()
        shadowOf(alert()).clickOnItem(0); idle()
        assertEquals(listOf("dQw4w9WgXcQ", "aqz-KE-bpKQ"), ids(Prefs.queue()))
        // The page reports the video end through queueNext, which loads the head of the queue.
        bridge.queueNext(); idle()
        assertEquals("video end plays the next queued", watch("dQw4w9WgXcQ"), web.lastLoadedUrl)
    }

    @Test fun channelSubscribeAndBlockReachThePage() {
        start(); playing(false)
        val ch = JSONObject().put("name", "Calm Nature").put("url", "https://m.youtube.com/@calmnature")
        menu("Channel", "Subscribe")
        // Subscribe first asks the page for channel details. The script falls back to an empty
        // object when the page helper is absent.
        assertEquals("window.__ytcChannel ? window.__ytcChannel() : '{}'", web.lastEvaluatedJavascript)
        answer(ch)
        assertEquals("https://m.youtube.com/@calmnature", Prefs.subs().getJSONObject(0).getString("url"))
        assertEquals("Calm Nature subscribe kora hoyeche", toast())
        // Blocking asks for confirmation. Only the positive button writes the block_channels line
        // and pushes blockCh to the page.
        menu("Channel", "Ei channel block koro"); answer(ch)
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("Calm Nature"), Prefs.lines("block_channels"))
        assertEquals("Calm Nature", cfg().getJSONArray("blockCh").getString(0))
        // An allow-list entry sent from the page reaches the config as allowCh.
        bridge.allowChannel("Quran Recitations"); idle()
        assertEquals("Quran Recitations", cfg().getJSONArray("allowCh").getString(0))
    }

    // ── players and locks ──
    @Test fun miniPlayerEntersOnBackExpandsOnTapAndCloses() {
        start(); act.webView.loadUrl(watch())
        val video = act.webView
        // Back on a watch page keeps that WebView as act.mini and loads HOME into the new main
        // view.
        act.onBackPressed(); idle()
        assertSame(video, act.mini); assertEquals(HOME, web.lastLoadedUrl)
        // The mini box is the parent of its close label. Child 0 is the tap target that expands it
        // again.
        fun box() = text(screen, "✕")!!.parent as ViewGroup
        tap(box().getChildAt(0))
        assertNull(act.mini); assertSame(video, act.webView)
        act.onBackPressed(); idle()
        assertSame(video, act.mini)
        val box = box()
        text(box, "✕")!!.performClick(); idle()
        // Close clears act.mini and detaches the whole box.
        assertNull(act.mini); assertNull(box.parent)
    }

    @Test fun popupFromMenuOrOnLeavingEntersPipWithItsActions() {
        start(); playing(false)
        // Paused playback does not enter picture-in-picture when the user leaves the app.
        ctl.userLeaving()
        assertFalse("paused: leaving the app does not pop up", act.isInPictureInPictureMode)
        menu("Popup")
        assertTrue(act.isInPictureInPictureMode)
        // With FLAG_NO_CREATE, getService returns null unless the app already created the
        // PendingIntent. Each of request codes 31–33 must therefore exist with its action.
        for ((code, action) in listOf(31 to "ytc.rew", 32 to "ytc.toggle", 33 to "ytc.fwd"))
            assertNotNull(action, PendingIntent.getService(act, code, Intent(act, MediaService::class.java).setAction(action),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        // A fresh start with playing(true) enters picture-in-picture on leaving.
        start(); playing(true); ctl.userLeaving()
        assertTrue(act.isInPictureInPictureMode)
    }

    @Test fun touchLockBlocksTouchesAndBackUntilLongPress() {
        start(); menu("Lock")
        assertEquals(View.GONE, fab.visibility)
        val hint = text(screen, "🔒")!!
        // The lock overlay consumes touches anywhere, here at (300, 900).
        assertTrue((hint.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 900f, 0)))
        web.setCanGoBack(true); act.onBackPressed(); idle()
        // Back is swallowed even with history available: goBack is never called and a toast
        // explains the lock.
        assertEquals(0, web.goBackInvocations); assertTrue(toast().startsWith("Screen lock chalu"))
        hint.performLongClick(); idle()
        // A long press on the hint removes the overlay and brings the menu button back.
        assertEquals(View.VISIBLE, fab.visibility); assertNull((hint.parent as View).parent)
    }

    /** App lock on, a secure device, and AppLock's app-wide state as at a fresh process (or [unlocked]). */
    private fun appLock(unlocked: Boolean) {
        // Sets AppLock's private fields by reflection to the values of a fresh process. Marking
        // the device secure makes the lock apply.
        Prefs.set("app_lock", "true")
        mapOf("unlocked" to unlocked, "started" to 0, "wentBackgroundAt" to 0L)
            .forEach { (f, v) -> AppLock::class.java.getDeclaredField(f).apply { isAccessible = true }.set(AppLock, v) }
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /** AppLock reads the wall clock: time passing moves its recorded background time back. */
    private fun passed(ms: Long) = AppLock::class.java.getDeclaredField("wentBackgroundAt").apply { isAccessible = true }
        .let { it.setLong(AppLock, it.getLong(AppLock) - ms) }

    /** Credential screens asked for since the last call. */
    private fun prompts() = generateSequence { shadowOf(act).nextStartedActivityForResult }.count { it.requestCode == AppLock.REQ }

    /**
     * NoBiometricPrompt makes authenticate throw, so the lock opens the credential screen instead.
     */
    @Config(shadows = [NoBiometricPrompt::class])
    @Test fun appLockCoversUntilTheCredentialResult() {
        appLock(unlocked = false)
        start()
        // FLAG_SECURE stays set on the window while the lock cover is shown.
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertNotNull(text(screen, "🔒  CalmeLix lock kora ache"))
        assertEquals(1, prompts())
        // The credential screen stops the activity, which starts again before its result arrives: no second prompt.
        ctl.pause().stop().restart(); idle()
        assertEquals(0, prompts())
        // A cancelled result keeps the cover. Only RESULT_OK removes it.
        shadowOf(act).callOnActivityResult(AppLock.REQ, Activity.RESULT_CANCELED, null)
        assertNotNull(text(screen, "🔒  CalmeLix lock kora ache"))
        shadowOf(act).callOnActivityResult(AppLock.REQ, Activity.RESULT_OK, null)
        assertNull(text(screen, "🔒  CalmeLix lock kora ache"))
    }

    @Test fun appLockStaysOpenInUseAfterAShortTimeInBackground() {
        appLock(unlocked = true)
        // Five seconds in the background, then 31 s after resuming. The test checks that time
        // spent in use does not count toward the lock, so a newly opened activity shows no cover.
        start(); ctl.pause().stop(); passed(5_000); ctl.restart().resume(); passed(31_000)
        val settings = Robolectric.buildActivity(LocalActivity::class.java, Intent(app, LocalActivity::class.java).putExtra("page", "settings")).setup().get()
        assertNull(text(settings.window.decorView, "🔒  CalmeLix lock kora ache"))
    }

    @Test fun dailyLimitDialogAndSnooze() {
        Prefs.set("daily_limit", "1")
        // Limit 1 with 60 s already watched under today's yyyyMMdd key. Locale.US keeps the key in
        // ASCII digits.
        Prefs.sp.edit().putString("watch_day", SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())).putInt("watch_sec", 60).commit()
        start(); playing(true)
        val d = alert()
        assertTrue(dialogText().contains("Ajker limit shesh"))
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        // The negative button snoozes. The stored snooze value must fall in 961..975, and playback
        // resumes with a play command.
        assertTrue(Prefs.getLimitSnooze() in 961..975)
        assertEquals("window.__ytcCmd&&window.__ytcCmd(\"play\");", web.lastEvaluatedJavascript)
        playing(true)
        // While snoozed, another playing report shows no new alert: the latest alert is still d.
        assertSame("snoozed: no new dialog", d, alert())
    }

    @Test fun accountSheetLogsInAndOut() {
        start()
        menu("Google account diye login", "Google diye login korun")
        assertTrue(web.lastLoadedUrl.startsWith("https://accounts.google.com/ServiceLogin?service=youtube"))
        // A SAPISID cookie plus acct_name make the app treat the user as logged in.
        CookieManager.getInstance().setCookie("https://m.youtube.com", "SAPISID=abc")
        Prefs.sp.edit().putString("acct_name", "Rahim").commit()
        // The account sheet opens from an ACTION_ACCOUNT intent after a 300 ms delay, then the row
        // is picked.
        fun account(row: String) { ctl.newIntent(Intent(MainActivity.ACTION_ACCOUNT)); later(300); pick(row) }
        account("Onno account-e switch"); assertEquals("https://m.youtube.com/select_site", web.lastLoadedUrl)
        account("Notun account add korun")
        // AddSession carries HOME, URL-encoded, as its continue target.
        assertEquals("https://accounts.google.com/AddSession?service=youtube&continue=https%3A%2F%2Fm.youtube.com%2F", web.lastLoadedUrl)
        menu("Google account")
        assertTrue(dialogText().contains("Login kora ache: Rahim"))
        pick("Logout")
        // Logout clears the stored name and the site cookie, then loads HOME.
        assertNull(Prefs.sp.getString("acct_name", null)); assertNull(CookieManager.getInstance().getCookie("https://m.youtube.com"))
        assertEquals(HOME, web.lastLoadedUrl)
    }

    // ── resilience ──
    @Test fun rendererGoneRebuildsTheWebViewOnTheLastUrl() {
        start()
        val old = act.webView
        // onPageStarted records the watch URL as the last page, so the rebuild knows where to
        // return.
        web.webViewClient.onPageStarted(old, watch(), null)
        // Returning true tells WebView the crash was handled. A new WebView replaces the old one
        // and loads the recorded URL.
        assertTrue(web.webViewClient.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        idle()
        assertNotSame(old, act.webView); assertNull(old.parent); assertNotNull(act.webView.parent)
        assertEquals(watch(), web.lastLoadedUrl)
    }

    @Test fun backButtonRules() {
        Prefs.set("mini_player", "false")
        start()
        var hidden = false
        // An open full-screen view is closed first on back; its hide callback sets hidden.
        web.webChromeClient.onShowCustomView(View(act)) { hidden = true }
        act.onBackPressed(); assertTrue("full screen closes first", hidden)
        act.webView.loadUrl(watch())
        web.setCanGoBack(true); act.onBackPressed()
        // With history, back calls goBack once. With mini_player off, no mini player is made.
        assertEquals(1, web.goBackInvocations); assertNull("no mini player when it is off", act.mini)
        web.setCanGoBack(false); act.onBackPressed()
        // Without history, back moves the task to the background instead of finishing.
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }

    @Test fun savedStateRestoresWithoutANewLoad() {
        start()
        web.pushEntryToHistory("https://m.youtube.com/feed/subscriptions")
        // recreate passes the saved state. The WebView comes back on the history page rather than
        // HOME, and no splash is shown.
        ctl.recreate(); idle()
        assertEquals("https://m.youtube.com/feed/subscriptions", act.webView.url)
        assertEquals("https://m.youtube.com/feed/subscriptions", web.lastLoadedUrl)
        assertNull("no splash", text(screen, "AD-FREE  ·  BACKGROUND  ·  ULTRA"))
    }

    @Test fun meteredNetworkSwitchesTheQualityKey() {
        Prefs.set("quality_wifi", "hd720"); Prefs.set("quality_data", "small")
        start()
        fun network(unmetered: Boolean) {
            val caps = ShadowNetworkCapabilities.newInstance()
            if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            // The activity's registered network callbacks are called directly with new
            // capabilities. Unmetered selects quality_wifi, metered selects quality_data.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
                .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps) }
            idle()
        }
        network(true); assertEquals("hd720", cfg().getString("quality"))
        network(false); assertEquals("small", cfg().getString("quality"))
    }

    @Test fun debugSimRunsOnlyInDebuggableBuilds() {
        // Real time, not looper time, because the sim runner is found on other threads. Without
        // FLAG_DEBUGGABLE nothing is written.
        start(Intent(Intent.ACTION_MAIN).putExtra("sim", "history")); Thread.sleep(300)
        assertEquals("release build ignores sim", 0, Prefs.history().length())
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            start(Intent(Intent.ACTION_MAIN).putExtra("sim", "history"))
            // Polls until the history sim has written its one entry.
            TestSupport.waitFor { Prefs.history().length() == 1 }
            assertEquals("dQw4w9WgXcQ", Prefs.history().getJSONObject(0).getString("id"))
            // The voice sim logs a single line for its command after about 25 s of looper time.
            start(Intent(Intent.ACTION_MAIN).putExtra("sim", "voice:pause")); later(25_100)
            assertTrue(ShadowLog.getLogsForTag("CalmeLixVoice").single().msg.startsWith("cmd=pause"))
            start(Intent(Intent.ACTION_MAIN).putExtra("sim", "crash"))
            // The crash sim throws from a main-looper task, so the exception surfaces from later()
            // and runCatching captures its message.
            assertEquals("Test crash (shudhu test build)", runCatching { later(3100) }.exceptionOrNull()?.message)
        } finally { // the runner ticks for 20 s: stop it before the next test's Prefs
            // Finds threads whose stack shows DebugSimRunner, silences their uncaught exceptions
            // and interrupts them.
            Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className == DebugSimRunner::class.java.name } }
                .forEach { it.setUncaughtExceptionHandler { _, _ -> }; it.interrupt() }
        }
    }

    @Test fun adBlockingOnRequests() {
        start()
        // A non-null response from shouldInterceptRequest means the request was blocked.
        fun blocked(u: String) = web.webViewClient.shouldInterceptRequest(act.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }) != null
        assertTrue(blocked("https://googleads.g.doubleclick.net/pagead/id"))
        assertTrue(blocked("https://m.youtube.com/api/stats/ads?ver=2"))
        // The pagead path on a different host is not blocked, and neither are the watch page or
        // watchtime stats.
        assertFalse(blocked("https://www.google.com/pagead/1"))
        assertFalse(blocked(watch()))
        assertFalse(blocked("https://m.youtube.com/api/stats/watchtime?x=1"))
        Prefs.set("incognito", "true")
        // Incognito also blocks watchtime stats.
        assertTrue(blocked("https://m.youtube.com/api/stats/watchtime?x=1"))
        // Stored filters add a host, matched for subdomains too (cdn.tracker.example), a blocked
        // path, and CSS that applyCfg passes to the page.
        Prefs.sp.edit().putString("filters_json", """{"version":3,"hosts":["tracker.example"],"paths":["/youtubei/v1/log_event"],"css":["ytm-promoted"],"skip":[]}""").commit()
        try {
            Filters.load()
            assertTrue(blocked("https://cdn.tracker.example/t.js"))
            assertTrue(blocked("https://m.youtube.com/youtubei/v1/log_event"))
            act.applyCfg(); assertEquals("ytm-promoted", cfg().getJSONArray("css").getString(0))
        } finally { Prefs.sp.edit().putString("filters_json", "{}").commit(); Filters.load() }
    }
}

/** A device whose biometric prompt fails, so AppLock falls back to the device's credential screen. */
@Implements(BiometricPrompt::class)
class NoBiometricPrompt {
    @Implementation fun authenticate(c: CancellationSignal, e: Executor, cb: BiometricPrompt.AuthenticationCallback): Unit =
        throw SecurityException("no biometric hardware")
}
