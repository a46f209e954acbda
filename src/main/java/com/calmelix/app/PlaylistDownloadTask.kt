/*
 * Loads a playlist's name and (id, title) items with a blocking call. On the UI thread it then
 * dismisses the loading dialog and asks for confirmation. After that it queues every item as a
 * download of the kind chosen at index k.
 */
package com.calmelix.app

import android.app.AlertDialog

class PlaylistDownloadTask(
    private val url: String,
    private val activity: MainActivity,
    private val loading: AlertDialog,
    private val kinds: List<Pair<String, String>>,
    private val k: Int
) : () -> Unit {
    override fun invoke() {
        try {
            val (name, items) = VideoDownloader.playlist(url)
            activity.ui.post {
                loading.dismiss()
                // An empty playlist stops here with a toast and no dialog.
                if (items.isEmpty()) { activity.toast("Playlist-e kono video nei"); return@post }
                // kinds pairs a job kind (first) with its shown name (second); k must be a valid
                // index or this throws on the UI thread.
                AlertDialog.Builder(activity).setTitle(name)
                    .setMessage("${items.size} ta video ${kinds[k].second} hishebe download hobe. Shuru korbo?")
                    .setPositiveButton("Shuru koro") { _, _ ->
                        DownloadService.add(activity, items.map {
                            DownloadService.Job(it.first, it.second, kinds[k].first)
                        })
                        activity.toast("${items.size} ta download queue-te add hoyeche")
                    }
                    .setNegativeButton("Bad din", null)
                    .also { activity.showSafe(it) }
            }
        } catch (e: Exception) {
            activity.ui.post {
                loading.dismiss()
                activity.toast("Playlist load hoyni: ${e.message?.take(80)}")
            }
        }
    }
}
