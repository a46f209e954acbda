package com.calmelix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import java.util.Locale

class MainActivity : Activity() {

    internal val ui = Handler(Looper.getMainLooper())

    private lateinit var root: FrameLayout
    internal lateinit var webView: WebView
    private lateinit var fab: ImageButton
    internal var mini: WebView? = null
    private var stash: WebView? = null
    private var mic: TextView? = null            // floating voice button
    internal var voiceWasPlaying = false
    @Volatile private var isPlaying = false
    private var autoPlayUntil = 0L
    private var tts: TextToSpeech? = null
    private var ttsReady = false

    private fun toggleHandsFree() {
        // Only requests the permission here; the toggle runs on a later tap.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5252); return
        }
        if (!getHandsFree().available()) {
            toast("Ei phone-e voice nei: Play Store theke Google app install/update korun")
            micLook(HandsFree.State.UNAVAILABLE); return
        }
        val on = !Prefs.b("handsfree")
        Prefs.set("handsfree", on.toString())
        syncHandsFree()
        toast(if (on) "\uD83C\uDFA4 Hands-free chalu: bolun \"ইউটিউব, ... চালাও\""
              else "\uD83C\uDFA4 Hands-free bondho")
    }

    private fun setButtons(v: Int) {
        if (::fab.isInitialized) fab.visibility = v
        // The mic shows only when the buttons are visible and the mic_button pref is on.
        mic?.visibility = if (v == View.VISIBLE && Prefs.b("mic_button")) View.VISIBLE else View.GONE
    }

    // ── Floating always-on voice button (drag, tap = listen, long-press = lang) ──
    private fun setupMic() {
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
        // Deferred until after layout so root.width and root.height are known; before that they
        // are zero and the clamp range would be wrong.
        root.post {
            val sx = Prefs.sp.getFloat("mic_x", -1f); val sy = Prefs.sp.getFloat("mic_y", -1f)
            // A value of -1 means no saved position. A saved position is clamped because the
            // screen may now be smaller or rotated.
            tv.x = if (sx >= 0) sx.coerceIn(0f, (root.width - size).toFloat()) else 10 * dp
            tv.y = if (sy >= 0) sy.coerceIn(0f, (root.height - size).toFloat())
                   else (root.height - size - 150 * dp)
        }
        tv.setOnTouchListener(object : View.OnTouchListener {
            var dx = 0f; var dy = 0f; var sx = 0f; var sy = 0f; var moved = false; var downAt = 0L
            val longPress = Runnable {
                // Setting moved stops the coming ACTION_UP from starting voice; the button snaps
                // and saves its position instead, and later moves drag it.
                moved = true
                // Anything other than en-US, including an unset value, switches to English; en-US
                // switches back to bn-BD.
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
                        // A 12 dp slop keeps small finger jitter counted as a tap. Going past it
                        // cancels the long press and starts a drag.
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
                            // Only x snaps, to 6 dp from the nearer side edge; y stays where the
                            // drag ended.
                            val cx = if (v.x + v.width / 2 < mid) 6 * dp else (root.width - v.width - 6 * dp)
                            v.x = cx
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
        getHandsFree().stop()
        // An unset language falls back to bn-BD.
        val lang = Prefs.s("voice_lang").ifEmpty { "bn-BD" }
        // Saved so handleVoice can resume playback after the recognizer screen returns.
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
        try { startActivityForResult(intent, 5151) }
        catch (e: Exception) {
            // No speech recognizer activity could be started, so playback paused above is
            // restored.
            if (voiceWasPlaying) runCmd("play")
            toast("Ei phone-e voice nei: Play Store theke Google app install/update korun")
        }
    }

    internal fun handleVoice(text: String) {
        val a = VoiceCmd.parse(text)
        // Defaults to resuming. Commands that set playback themselves or leave the page clear it
        // so play is not sent twice.
        var resume = voiceWasPlaying
        fun say(reply: String) = toast("\uD83C\uDFA4 $reply")
        when (a) {
            is VoiceCmd.A.Pause -> { runCmd("pause"); say("Thamano holo"); resume = false }
            is VoiceCmd.A.Play  -> { runCmd("play"); say("Cholche"); resume = false }
            is VoiceCmd.A.Next  -> { if (Prefs.queue().isNotEmpty()) playNextInQueue() else runCmd("next"); say("Porer video"); resume = false }
            is VoiceCmd.A.Prev  -> { if (webView.canGoBack()) webView.goBack(); say("Ager video"); resume = false }
            is VoiceCmd.A.Seek  -> { runCmd("seekrel:${a.sec}"); say(if (a.sec < 0) "${-a.sec} second pichone" else "${a.sec} second samne") }
            is VoiceCmd.A.VolUp -> say("Awaj ${changeVolume(0.2f)}%")
            is VoiceCmd.A.VolDown -> say("Awaj ${changeVolume(-0.2f)}%")
            is VoiceCmd.A.Mute -> { getSystemService(AudioManager::class.java)
                .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0); say("Mute/unmute") }
            is VoiceCmd.A.Speed -> {
                // Rounds to the nearest 0.25 and keeps 0.25 to 3.0; for example 1.3 becomes
                // round(5.2) / 4 = 1.25, and 5 becomes 3.0.
                val v = (Math.round(a.v * 4) / 4f).coerceIn(0.25f, 3.0f)
                // Whole speeds are stored without ".0": 2.0 gives "2", 1.25 gives "1.25".
                val s = if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString()
                Prefs.set("speed", s); applyCfg(); say("Speed ${s}x")
            }
            is VoiceCmd.A.Mode -> { Prefs.set("mode", if (a.islamic) "islamic" else "general")
                resumeWork(); resume = false }
            is VoiceCmd.A.Surah -> { autoPlaySearch(a.canonical?.let { "surah $it tilawat" } ?: "সূরা ${a.spoken} তিলাওয়াত")
                say(a.canonical?.let { "Surah $it chalu hocche" } ?: "\"${a.spoken}\" khoja hocche"); resume = false }
            is VoiceCmd.A.Prayer -> { answerPrayer(); }
            is VoiceCmd.A.Search -> { if (a.play) { autoPlaySearch(a.q); say("\"${a.q}\" chalu hocche") }
                            else { webView.loadUrl("https://m.youtube.com/results?search_query=${Uri.encode(a.q)}")
                                say("\"${a.q}\" khoja hocche") }; resume = false }
            is VoiceCmd.A.Download -> { startDownload(); resume = false }
            is VoiceCmd.A.Sleep -> { sleepFor(a.min); say("${a.min} minute por bondho hobe") }
            is VoiceCmd.A.Popup -> {
                // Playback is resumed before entering the popup, so resume is cleared to skip the
                // delayed play below.
                if (resume) runCmd("play"); enterPip(manual = true); resume = false
            }
            is VoiceCmd.A.Home  -> { webView.loadUrl("https://m.youtube.com/"); resume = false }
            is VoiceCmd.A.Open  -> { openLocal(a.page); resume = false }
            is VoiceCmd.A.Unknown -> say("Bujhte parini: \"$text\"")
        }
        if (resume) ui.postDelayed({ runCmd("play") }, 300)
    }

    // Loads the YouTube search results for q and opens a 25 s auto-play window.
    private fun autoPlaySearch(q: String) {
        autoPlayUntil = System.currentTimeMillis() + 25_000
        if (stash != null && mini == null) closePlayer()
        webView.loadUrl("https://m.youtube.com/results?search_query=${Uri.encode(q)}")
    }

    // Bengali when the TTS engine has it; English fallback.
    private fun speak(bn: String, en: String) {
        fun go(bnTxt: String, enTxt: String) {
            val t = tts ?: return
            // LANG_AVAILABLE and the higher country and variant results all count as Bengali being
            // usable.
            val bnOk = t.isLanguageAvailable(Locale("bn", "BD")) >= TextToSpeech.LANG_AVAILABLE
            t.language = if (bnOk) Locale("bn", "BD") else Locale.US
            t.speak(if (bnOk) bnTxt else enTxt, TextToSpeech.QUEUE_FLUSH, null, "calmelix")
        }
        // Until init succeeds, each call makes a new engine and speaks from its init callback.
        if (ttsReady) go(bn, en)
        else tts = TextToSpeech(this) { s -> if (s == TextToSpeech.SUCCESS) { ttsReady = true; go(bn, en) } }
    }

    // Shows and speaks the next prayer time from Prayer.nextInfo().
    private fun answerPrayer() {
        // Any exception or a null result shows and speaks nothing.
        val info = try { Prayer.nextInfo() } catch (_: Exception) { null } ?: return
        // mins is minutes since midnight. For example, 810 gives h = 13, mm = 30, spoken as দুপুর
        // ১টা ৩০.
        val (id, mins, inMin) = info
        // Indexed by id, so id must be 0 to 4.
        val names = arrayOf("ফজর", "যোহর", "আসর", "মাগরিব", "এশা")
        val h = mins / 60; val mm = mins % 60
        // Hours 0 and 12 both read as 12.
        val h12 = ((h % 12).let { if (it == 0) 12 else it })
        val period = when (h) { in 4..11 -> "সকাল"; in 12..15 -> "দুপুর"; in 16..17 -> "বিকেল"; in 18..19 -> "সন্ধ্যা"; else -> "রাত" }
        // Replaces each ASCII digit with its Bengali digit; this expects a non-negative number.
        fun bnNum(i: Int) = i.toString().map { "০১২৩৪৫৬৭৮৯"[it - '0'] }.joinToString("")
        // For example, 75 minutes gives "১ ঘণ্টা ১৫ মিনিট" and 40 gives "৪০ মিনিট".
        val inTxtHrs = if (inMin >= 60) "${bnNum(inMin / 60)} ঘণ্টা ${bnNum(inMin % 60)} মিনিট" else "${bnNum(inMin)} মিনিট"
        val bn = "পরের নামাজ ${names[id]}, ${period} ${bnNum(h12)}টা ${bnNum(mm)} মিনিটে। আর $inTxtHrs বাকি।"
        val en = "Next prayer is ${Prayer.name(id)} at ${Prayer.fmt(mins)}, in ${if (inMin >= 60) "${inMin / 60} hour ${inMin % 60}" else "$inMin"} minutes."
        showSafe(AlertDialog.Builder(this).setTitle("\uD83D\uDD4C ${Prayer.name(id)} · ${Prayer.fmt(mins)}").setMessage("$bn\n\n${Prayer.city()}").setPositiveButton("Thik ache", null))
        speak(bn, en)
    }

}
