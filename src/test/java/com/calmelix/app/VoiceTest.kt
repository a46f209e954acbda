package com.calmelix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.calmelix.app.VoiceCmd.A
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.time.Duration

/** The parse and wake-word rules: plain JUnit. */
class VoiceRulesTest {
    private fun check(vararg cases: Pair<String, A>) = cases.forEach { (s, a) -> assertEquals(s, a, VoiceCmd.parse(s)) }

    @Test fun banglaCommandsAndNumbers() = check("থামো" to A.Pause, "পরের ভিডিও" to A.Next, "আগের ভিডিও" to A.Prev,
        "আবার চালাও" to A.Play, "এই ভিডিও চালাও" to A.Play, "১০ সেকেন্ড পিছনে" to A.Seek(-10), "৩০ সেকেন্ড সামনে" to A.Seek(30),
        "আওয়াজ বাড়াও" to A.VolUp, "আওয়াজ কমাও" to A.VolDown, "মিউট" to A.Mute, "স্পিড ১.৫" to A.Speed(1.5f),
        "১০ মিনিট পর বন্ধ" to A.Sleep(10), "ইসলামিক মোড চালু করো" to A.Mode(true), "পরের নামাজ কখন" to A.Prayer,
        "সেটিংস খোলো" to A.Open("settings"), "ডাউনলোড করো" to A.Download, "পপআপ" to A.Popup, "হোম" to A.Home,
        "বিড়াল খুঁজো" to A.Search("বিড়াল", false), "গজল চালাও" to A.Search("গজল", true))

    @Test fun englishCommands() = check("pause" to A.Pause, "next video" to A.Next, "go back" to A.Prev,
        "resume video" to A.Play, "play this video" to A.Play, "back 10 seconds" to A.Seek(-10), "volume up" to A.VolUp, "mute" to A.Mute,
        "speed two" to A.Speed(2f), "general mode" to A.Mode(false), "next prayer time" to A.Prayer,
        "search cat videos" to A.Search("cat videos", false), "play tom and jerry" to A.Search("tom and jerry", true),
        "download this video" to A.Download, "sleep in twenty minutes" to A.Sleep(20), "open downloads" to A.Open("downloads"),
        "open my library" to A.Open("library"), "subscriptions" to A.Open("subs"), "open islamic" to A.Open("islamic"),
        "picture in picture" to A.Popup, "go home" to A.Home, "hello there" to A.Unknown, " " to A.Unknown)

    @Test fun surahCanonicalOrNull() = check("সূরা ইয়াসিন চালাও" to A.Surah("Ya-Sin", "ইয়াসিন"),
        "সূরা আর রহমান তিলাওয়াত" to A.Surah("Ar-Rahman", "আর রহমান"), "Surah Yasin chalao" to A.Surah("Ya-Sin", "Yasin"),
        "surah Yaseen" to A.Surah("Ya-Sin", "Yaseen"), "play surah al mulk" to A.Surah("Al-Mulk", "al mulk"),
        "sura fatiha" to A.Surah("Al-Fatiha", "fatiha"), "সূরা কাহাফ" to A.Surah("Al-Kahf", "কাহাফ"),
        "সূরা ৩৬" to A.Surah("Ya-Sin", "36"), "সূরা ফুলবাগান চালাও" to A.Surah(null, "ফুলবাগান"))

    @Test fun wakeWord() {
        assertEquals("pause", Wake.extract("YouTube, pause", false))
        assertEquals("সূরা রহমান চালাও", Wake.extract("ইউটিউব, সূরা রহমান চালাও", false))
        assertEquals("থামো", Wake.extract("ইউ টিউব থামো", false))
        assertEquals("next video", Wake.extract("you tube next video", true))
        assertNull(Wake.extract("ইউটিউব।", true))                 // wake word alone
        assertNull(Wake.extract("pause", false))                 // no wake word
        assertEquals("youtuber pause", Wake.extract(" youtuber pause ", true))  // noWake: the whole phrase
    }
}

/** The same commands through MainActivity: the mic button, the recogniser's result, hands-free. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private lateinit var act: MainActivity
    private val web get() = shadowOf(act.webView)

    @Before fun setUp() {
        TestSupport.resetPrefs()
        act = TestSupport.startMain().get()
        TestSupport.idle()
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the mic and answers the recogniser it starts with these alternatives. */
    private fun say(vararg alts: String) {
        val mic = views(act.window.decorView).first { it.contentDescription == "Voice command" }
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, 5f, 0))
        val sa = shadowOf(act)
        val req = generateSequence { sa.nextStartedActivityForResult }.first { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*alts)))
        TestSupport.idle()
    }

    private fun handsFree(vararg alts: String) {
        val hf = MainActivity::class.java.getDeclaredField("handsFree\$delegate").apply { isAccessible = true }.get(act) as Lazy<*>
        (hf.value as HandsFree).onResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*alts)) })
        TestSupport.idle()
    }

    @Test fun surahAlternativeWinsAndLoadsItsSearch() {
        say("play ya seen", "সূরা ইয়াসিন চালাও")
        assertEquals("https://m.youtube.com/results?search_query=" + Uri.encode("surah Ya-Sin tilawat"), web.lastLoadedUrl)
    }

    @Test fun pauseGoesToThePage() {
        say("paws", "pause")
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("__ytcCmd(\"pause\")"))
    }

    @Test fun sleepTimerPausesAfterTenMinutes() {
        say("১০ মিনিট পর বন্ধ")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10 minute por bondho hobe"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sleep timer"))
    }

    @Test fun unknownPhraseSaysSo() {
        say("blah blah")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bujhte parini"))
    }

    @Test fun micLongPressSwitchesLanguageAndShowsTheHandsFreeState() {
        val mic = views(act.window.decorView).first { it.contentDescription == "Voice command" }
        for (lang in listOf("en-US", "bn-BD")) {
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 5f, 5f, 0))
            assertEquals(lang, Prefs.s("voice_lang"))
        }
        // A long press is no tap: no recogniser was started.
        assertTrue(generateSequence { shadowOf(act).nextStartedActivityForResult }.none { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH })
        val hf = MainActivity::class.java.getDeclaredField("handsFree\$delegate").apply { isAccessible = true }.get(act) as Lazy<*>
        (hf.value as HandsFree).onReadyForSpeech(null); TestSupport.idle()
        assertEquals(android.graphics.Color.parseColor("#E6064E3B"), (mic.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)
    }

    @Test fun handsFreeRunsOnlyAfterTheWakeWord() {
        val before = web.lastEvaluatedJavascript to ShadowToast.shownToastCount()
        handsFree("থামো")
        assertEquals(before, web.lastEvaluatedJavascript to ShadowToast.shownToastCount())
        handsFree("ইউটিউব, থামো")
        assertTrue(web.lastEvaluatedJavascript.contains("__ytcCmd(\"pause\")"))
    }
}
