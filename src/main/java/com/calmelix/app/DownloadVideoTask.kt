/*
 * Looks up a video's title and download choices with a blocking call, then posts back to the UI
 * thread. There the loading dialog is dismissed in both outcomes, followed by either a picker of
 * choice labels or an error toast.
 */
package com.calmelix.app

import android.app.AlertDialog

// Video download: resolves the download choices and lets the user pick one.
class DownloadVideoTask(
    private val videoId: String,
    private val activity: MainActivity,
    private val loading: AlertDialog
) : () -> Unit {
    override fun invoke() {
        try {
            val (title, choices) = VideoDownloader.choices(videoId)
            activity.ui.post {
                loading.dismiss()
                // The tapped index w maps back into choices, so labels and kinds share one order;
                // a tap queues a single job.
                AlertDialog.Builder(activity)
                    .setTitle("Ki download korben?")
                    .setItems(choices.map { it.label }.toTypedArray()) { _, w ->
                        DownloadService.add(activity, listOf(
                            DownloadService.Job(videoId, title, choices[w].kind)))
                        activity.toast("Download shuru hoyeche. Notification-e progress dekhben.")
                    }
                    .setNegativeButton("Bad din", null)
                    .also { activity.showSafe(it) }
            }
        } catch (e: Exception) {
            activity.ui.post {
                loading.dismiss()
                // The message is cut to 80 characters; a null message prints as null.
                activity.toast("Download option pawa jayni: ${e.message?.take(80)}")
            }
        }
    }
}
