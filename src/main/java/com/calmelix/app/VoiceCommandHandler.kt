/*
 * Takes a command string and, on the UI thread, clears voiceWasPlaying, echoes it in a toast and
 * runs handleVoice.
 */
package com.calmelix.app

// ---------- Voice commands ----------
class VoiceCommandHandler(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(cmd: String) {
        activity.ui.post {
            activity.voiceWasPlaying = false
            activity.toast("🎤 \"$cmd\"")
            activity.handleVoice(cmd)
        }
    }
}
