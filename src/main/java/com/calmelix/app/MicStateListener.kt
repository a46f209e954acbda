package com.calmelix.app

// Updates the mic's look for the hands-free state on the UI thread.
class MicStateListener(
    private val activity: MainActivity
) : (HandsFree.State) -> Unit {
    override fun invoke(st: HandsFree.State) {
        // Posting lets hands-free state changes come from any thread.
        activity.ui.post { activity.micLook(st) }
    }
}
