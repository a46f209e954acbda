/*
 * Covers voice control at two levels. VoiceRulesTest checks VoiceCmd.parse and Wake.extract
 * directly on Bangla and English phrases. VoiceTest drives MainActivity: it taps the mic and
 * answers the recogniser request with alternatives, feeds HandsFree results through its lazy
 * delegate, and checks the page command, the loaded URL or the toast that results.
 */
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
import com.calmelix.app.VoiceCmd.Action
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
    /**
     * The phrase itself is the assertion message, so a failure names the input that parsed
     * wrongly.
     */
    private fun check(vararg cases: Pair<String, Action>) = cases.forEach { (s, a) -> assertEquals(s, a, VoiceCmd.parse(s)) }

    /**
     * Bangla digits are read as numbers: ১০ becomes Seek(-10) with পিছনে, and স্পিড ১.৫ becomes
     * Speed(1.5).
     */
    @Test fun banglaCommandsAndNumbers() = check("থামো" to Action.Pause, "পরের ভিডিও" to Action.Next, "আগের ভিডিও" to Action.Prev,
        "আবার চালাও" to Action.Play, "এই ভিডিও চালাও" to Action.Play, "১০ সেকেন্ড পিছনে" to Action.Seek(-10), "৩০ সেকেন্ড সামনে" to Action.Seek(30),
        "আওয়াজ বাড়াও" to Action.VolUp, "আওয়াজ কমাও" to Action.VolDown, "মিউট" to Action.Mute, "স্পিড ১.৫" to Action.Speed(1.5f),
        "১০ মিনিট পর বন্ধ" to Action.Sleep(10), "ইসলামিক মোড চালু করো" to Action.Mode(true), "পরের নামাজ কখন" to Action.Prayer,
        "সেটিংস খোলো" to Action.Open("settings"), "ডাউনলোড করো" to Action.Download, "পপআপ" to Action.Popup, "হোম" to Action.Home,
        "বিড়াল খুঁজো" to Action.Search("বিড়াল", false), "গজল চালাও" to Action.Search("গজল", true))

    /**
     * English number words count as well, so "two" gives 2 and "twenty" gives 20; a blank phrase
     * is Unknown.
     */
    @Test fun englishCommands() = check("pause" to Action.Pause, "next video" to Action.Next, "go back" to Action.Prev,
        "resume video" to Action.Play, "play this video" to Action.Play, "back 10 seconds" to Action.Seek(-10), "volume up" to Action.VolUp, "mute" to Action.Mute,
        "speed two" to Action.Speed(2f), "general mode" to Action.Mode(false), "next prayer time" to Action.Prayer,
        "search cat videos" to Action.Search("cat videos", false), "play tom and jerry" to Action.Search("tom and jerry", true),
        "download this video" to Action.Download, "sleep in twenty minutes" to Action.Sleep(20), "open downloads" to Action.Open("downloads"),
        "open my library" to Action.Open("library"), "subscriptions" to Action.Open("subs"), "open islamic" to Action.Open("islamic"),
        "picture in picture" to Action.Popup, "go home" to Action.Home, "hello there" to Action.Unknown, " " to Action.Unknown)

    /**
     * Surah gives the canonical name, or null when nothing matches, together with the name as
     * heard; the Bangla number ৩৬ maps to Ya-Sin and is kept as "36".
     */
    @Test fun surahCanonicalOrNull() = check("সূরা ইয়াসিন চালাও" to Action.Surah("Ya-Sin", "ইয়াসিন"),
        "সূরা আর রহমান তিলাওয়াত" to Action.Surah("Ar-Rahman", "আর রহমান"), "Surah Yasin chalao" to Action.Surah("Ya-Sin", "Yasin"),
        "surah Yaseen" to Action.Surah("Ya-Sin", "Yaseen"), "play surah al mulk" to Action.Surah("Al-Mulk", "al mulk"),
        "sura fatiha" to Action.Surah("Al-Fatiha", "fatiha"), "সূরা কাহাফ" to Action.Surah("Al-Kahf", "কাহাফ"),
        "সূরা ৩৬" to Action.Surah("Ya-Sin", "36"), "সূরা ফুলবাগান চালাও" to Action.Surah(null, "ফুলবাগান"))

    @Test fun wakeWord() {
        assertEquals("pause", Wake.extract("YouTube, pause", false))
        assertEquals("সূরা রহমান চালাও", Wake.extract("ইউটিউব, সূরা রহমান চালাও", false))
        assertEquals("থামো", Wake.extract("ইউ টিউব থামো", false))
        // Even with the second argument true, a wake word that is present is still removed.
        assertEquals("next video", Wake.extract("you tube next video", true))
        assertNull(Wake.extract("ইউটিউব।", true))                 // wake word alone
        assertNull(Wake.extract("pause", false))                 // no wake word
        // "youtuber" does not count as the wake word, so with true the trimmed phrase is returned
        // whole.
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
        // The mic is found by its content description anywhere in the decor view.
        val mic = views(act.window.decorView).first { it.contentDescription == "Voice command" }
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, 5f, 0))
        val sa = shadowOf(act)
        // Started activities are pulled until the speech recogniser request turns up, skipping any
        // others.
        val req = generateSequence { sa.nextStartedActivityForResult }.first { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*alts)))
        TestSupport.idle()
    }

    private fun handsFree(vararg alts: String) {
        // HandsFree sits behind a Kotlin lazy delegate; reading the private field and its value
        // creates the instance if it does not exist yet.
        val hf = MainActivity::class.java.getDeclaredField("handsFree\$delegate").apply { isAccessible = true }.get(act) as Lazy<*>
        (hf.value as HandsFree).onResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*alts)) })
        TestSupport.idle()
    }

    @Test fun surahAlternativeWinsAndLoadsItsSearch() {
        // Of the two alternatives, the one naming the surah decides the command, and it loads a
        // search for the canonical name.
        say("play ya seen", "সূরা ইয়াসিন চালাও")
        assertEquals("https://m.youtube.com/results?search_query=" + Uri.encode("surah Ya-Sin tilawat"), web.lastLoadedUrl)
    }

    @Test fun pauseGoesToThePage() {
        // With two alternatives, the page still gets the pause command.
        say("paws", "pause")
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("__ytcCmd(\"pause\")"))
    }

    @Test fun sleepTimerPausesAfterTenMinutes() {
        say("১০ মিনিট পর বন্ধ")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10 minute por bondho hobe"))
        // Virtual time is moved forward ten minutes so the delayed sleep action runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sleep timer"))
    }

    @Test fun unknownPhraseSaysSo() {
        say("blah blah")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bujhte parini"))
    }

    @Test fun micLongPressSwitchesLanguageAndShowsTheHandsFreeState() {
        val mic = views(act.window.decorView).first { it.contentDescription == "Voice command" }
        // Each 700 ms hold switches voice_lang, first to en-US and then back to bn-BD, starting
        // from the reset default.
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
        // Once the recogniser is ready for speech, the mic's background turns the listening
        // colour.
        assertEquals(android.graphics.Color.parseColor("#E6064E3B"), (mic.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)
    }

    @Test fun handsFreeRunsOnlyAfterTheWakeWord() {
        val before = web.lastEvaluatedJavascript to ShadowToast.shownToastCount()
        handsFree("থামো")
        // Without the wake word, neither the last script nor the toast count changes.
        assertEquals(before, web.lastEvaluatedJavascript to ShadowToast.shownToastCount())
        handsFree("ইউটিউব, থামো")
        assertTrue(web.lastEvaluatedJavascript.contains("__ytcCmd(\"pause\")"))
    }
}
