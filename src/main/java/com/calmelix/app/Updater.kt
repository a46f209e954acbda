package com.calmelix.app

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import org.json.JSONObject
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Update source: the update_repo setting (owner/name). Its main branch holds update.json
 * ({name, code, notes, apk}) and filters.json (the remote filter list), read as raw files.
 */
object Updater {
    data class Info(val name: String, val code: Int, val notes: String, val apk: String)

    private const val UA = "CalmeLix/" + BuildConfig.VERSION_NAME
    private const val DAY = 24 * 60 * 60 * 1000L

    /** null when no source is set, so nothing is fetched. */
    private fun raw(file: String): String? {
        val repo = Prefs.s("update_repo").trim().trim('/')
        return if (repo.isEmpty()) null else "https://raw.githubusercontent.com/$repo/main/$file"
    }

    private fun info(o: JSONObject) =
        Info(o.getString("name"), o.getInt("code"), o.optString("notes"), o.getString("apk"))

    /** The stored update, only while it is newer than this build (an installed update drops it). */
    fun pending(): Info? = try {
        info(JSONObject(Prefs.s("app_update_json"))).takeIf { it.code > BuildConfig.VERSION_CODE }
    } catch (_: Exception) { null }

    /** cb may come on a worker thread; silent runs (daily) give no message. */
    fun checkApp(ctx: Context, silent: Boolean, cb: (String) -> Unit) {
        Prefs.init(ctx)
        val url = raw("update.json")
        if (url == null) { if (!silent) cb("Update source set kora nei — Settings-e update repo din"); return }
        thread {
            val msg = try {
                val (code, body) = Net.get(url, UA, 10000)
                if (code != 200) "Update khuja jayni (HTTP $code)" else {
                    val i = info(JSONObject(body))
                    if (i.code > BuildConfig.VERSION_CODE) {
                        Prefs.set("app_update_json", JSONObject(body).toString())
                        "Notun version ${i.name} paowa geche"
                    } else "Apni shobcheye notun version (${BuildConfig.VERSION_NAME}) chalacchen"
                }
            } catch (_: IOException) { "Update khuja jayni — internet check korun" }
            catch (_: Exception) { "Update info thik na" }
            if (!silent) cb(msg)
        }
    }

    /** At most once a day; the stamp is written first so a failing check does not rerun on every start. */
    fun daily(ctx: Context) {
        Prefs.init(ctx)
        val now = System.currentTimeMillis()
        if (now - Prefs.sp.getLong("update_daily_time", 0L) < DAY) return
        Prefs.sp.edit().putLong("update_daily_time", now).apply()
        // Both run their network work on their own threads.
        if (Prefs.b("auto_update")) checkApp(ctx, true) {}
        if (Prefs.b("filter_update")) updateFilters {}
    }

    /** A list that fails Filters.validate is dropped, so the current one stays in force. */
    fun updateFilters(cb: (String) -> Unit) {
        val url = raw("filters.json") ?: return cb("Update source set kora nei — Settings-e update repo din")
        thread {
            cb(try {
                val (code, body) = Net.get(url, UA, 10000)
                when {
                    code != 200 -> "Filter update hoyni (HTTP $code)"
                    !Filters.validate(body) -> "Filter list thik na, ager list-i thaklo"
                    else -> {
                        Prefs.sp.edit().putString("filters_json", body)
                            .putLong("filters_time", System.currentTimeMillis()).apply()
                        Filters.load()
                        "Filter update hoyeche (version ${Filters.remoteVersion})"
                    }
                }
            } catch (_: Exception) { "Filter update hoyni — internet check korun" })
        }
    }

    /** Only https links with a host are downloaded. */
    fun safeUrl(url: String): Boolean =
        url.startsWith("https://") && !Uri.parse(url).host.isNullOrEmpty()

    /** runUpdate's follow-up: null = session committed, the system installer takes over (InstallReceiver). */
    fun openInstaller(act: Activity, result: String?) {
        Toast.makeText(act, result ?: "Install shuru hocche — system-er prompt-e Install chapun",
            Toast.LENGTH_LONG).show()
    }
}
