package com.calmelix.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Continuous on-device speech commands: recognition is restarted after
 * every result or error.
 *
 *  - Restarts never call startListening directly from an error callback;
 *    they hop through the main looper with a pause, so a recognizer that
 *    keeps failing cannot spin in a tight loop.
 */
class HandsFree(
    private val act: Activity,
    private val onCommand: (String) -> Unit,
    private val onStatus: (State) -> Unit
) : RecognitionListener {

    enum class State { OFF, LISTENING, HEARING, UNAVAILABLE }

    private var sr: SpeechRecognizer? = null
    private val ui = Handler(Looper.getMainLooper())
    var running = false
        private set
    private var errorsInRow = 0

    /**
     * One shared Runnable, so removeCallbacks(restart) cancels any pending restart and at most one
     * is ever queued.
     */
    private val restart = Runnable { listen() }

    fun available() = SpeechRecognizer.isRecognitionAvailable(act)

    private fun hasMic() = act.checkSelfPermission("android.permission.RECORD_AUDIO") ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Calling start again while running does nothing; without the permission, running stays false.
     */
    fun start() {
        if (running) return
        if (!available()) { onStatus(State.UNAVAILABLE); return }
        // Never open the mic without its permission.
        if (!hasMic()) { onStatus(State.OFF); return }
        running = true
        errorsInRow = 0
        listen()
    }

    fun stop() {
        // Cleared first, so onError callbacks triggered by cancel return early and again() posts
        // nothing.
        running = false
        ui.removeCallbacks(restart)
        try { sr?.cancel() } catch (_: Exception) {}
        try { sr?.destroy() } catch (_: Exception) {}
        sr = null
        onStatus(State.OFF)
    }

    private fun listen() {
        if (!running) return
        try {
            if (sr == null) {
                sr = SpeechRecognizer.createSpeechRecognizer(act).also { it.setRecognitionListener(this) }
            }
            // An empty voice_lang preference falls back to "bn-BD".
            val lang = Prefs.s("voice_lang").ifEmpty { "bn-BD" }
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.packageName)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000L)
            sr!!.startListening(i)
        } catch (e: Exception) {
            // Recognizer went bad → recreate after a real pause.
            recreateLater(1500)
        }
    }

    /**
     * Any earlier pending restart is dropped before scheduling, so the newest delay wins.
     */
    private fun again(delayMs: Long) {
        ui.removeCallbacks(restart)
        if (running) ui.postDelayed(restart, delayMs)
    }

    /**
     * Dropping the recognizer makes the next listen() build a fresh one.
     */
    private fun recreateLater(delayMs: Long) {
        try { sr?.destroy() } catch (_: Exception) {}
        sr = null
        again(delayMs)
    }

    override fun onReadyForSpeech(p: Bundle?) { onStatus(State.LISTENING) }
    override fun onBeginningOfSpeech() { onStatus(State.HEARING) }
    override fun onBufferReceived(p: ByteArray?) {}
    override fun onRmsChanged(v: Float) {}
    override fun onEvent(t: Int, p: Bundle?) {}
    override fun onPartialResults(p: Bundle?) {}
    override fun onEndOfSpeech() {}

    override fun onResults(b: Bundle?) {
        errorsInRow = 0
        // A null bundle gives an empty list: no command runs, but listening still restarts.
        val list = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: arrayListOf()
        val noWake = Prefs.b("voice_no_wake")
        // Alternatives are tried in the recognizer's order; only the first one yielding a command
        // is used.
        for (t in list) {
            val cmd = Wake.extract(t, noWake)
            if (cmd != null) { onCommand(cmd); break }
        }
        again(250)   // open the next listening window shortly
    }

    /**
     * Late errors after stop() are ignored so they cannot schedule a restart.
     */
    override fun onError(error: Int) {
        if (!running) return
        when (error) {
            // ERROR_NO_MATCH (7), ERROR_SPEECH_TIMEOUT (6): normal silence.
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> { errorsInRow = 0; again(200) }
            // ERROR_RECOGNIZER_BUSY (8): previous session still active —
            // recreate after a longer settle.
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> recreateLater(1500)
            // ERROR_CLIENT (5): recreate after a short pause.
            SpeechRecognizer.ERROR_CLIENT -> recreateLater(800)
            // ERROR_INSUFFICIENT_PERMISSIONS (9): stop for real, no loop.
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { stop(); return }
            // Anything else: linear backoff, capped.
            else -> {
                // Reset by any result or silence error; delays run 2000, 4000, 6000 ms and stay at
                // 30 000 ms from the 15th error in a row.
                errorsInRow++
                onStatus(State.LISTENING)
                recreateLater(minOf(30_000L, 2000L * errorsInRow))
            }
        }
    }
}
