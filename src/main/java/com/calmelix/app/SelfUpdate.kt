/*
 * Downloads a newer build of this same app and hands it to the system package installer. start
 * runs its checks on the calling thread. A worker thread then follows redirects by hand, streams
 * the APK into the cache, verifies it and calls install. install writes the file into a
 * PackageInstaller session, whose result is broadcast to InstallReceiver.
 */
package com.calmelix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * চালু app থেকেই APK download + install.
 */
object SelfUpdate {

    /**
     * Set just before the worker starts and cleared in its finally block. While it is set, start
     * returns without calling either callback.
     */
    @Volatile var busy = false

    /** progress +done (null=গ্রিন / error মেসেজ) callback সব UI thread-এ আসবে. */
    fun start(act: Activity, info: Updater.Info, progress: (Int) -> Unit, done: (String?) -> Unit) {
        if (busy) { return }
        if (!Updater.safeUrl(info.apk)) { done("Update link thik na"); return }
        // On API 26 and later, without install permission the user is sent to this app's setting
        // and the run ends through done. Update must be pressed again afterwards.
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            try { // ইউজার-নিজেই-টগল
                act.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + act.packageName)))
            } catch (e: Exception) {}
            done("Ekbar \"Allow from this source\" chalu kore fire eshe abar Update chapun"); return
        }
        busy = true
        kotlin.concurrent.thread {
            try {
                val dir = File(act.cacheDir, "update"); dir.mkdirs()
                // Emptying the folder first leaves only the current download in the cache.
                dir.listFiles()?.forEach { it.delete() }
                val f = File(dir, "CalmeLix-${info.code}.apk")
                var u = info.apk
                var redirects = 0
                while (true) { // নিরাপদ হাতে রিডায়রেক্ট — সাবধানে download
                    val c = (URL(u).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = false
                        connectTimeout = 15000; readTimeout = 30000
                        setRequestProperty("User-Agent", "CalmeLix/" + BuildConfig.VERSION_NAME)
                    }
                    val rc = c.responseCode
                    // After five followed redirects, a further 3xx falls to the else branch and
                    // fails as an HTTP error.
                    if (rc in 300..399 && redirects < 5) {
                        // Location না থাকলে এই response-ই download হবে
                        val loc = c.getHeaderField("Location")
                        if (loc != null) {
                            // Location is resolved against the current URL, so a relative /a.apk
                            // keeps the host. The new target must still be https.
                            u = URL(URL(u), loc).toString(); redirects++; c.disconnect()
                            if (!u.startsWith("https://")) throw Exception("Nirapod link na")
                            continue
                        }
                    } else if (rc != 200) throw Exception("Download hoyni (HTTP $rc)")
                    val total = c.contentLengthLong
                    c.inputStream.use { input ->
                        FileOutputStream(f).use { out ->
                            val buf = ByteArray(64 * 1024)
                            // lastPct starts at -2, so the first chunk always reports, even -1
                            // when the length is unknown. With total 1,000,000 and 65,536 bytes
                            // read, pct is 6. Progress is posted only when pct changes.
                            var got = 0L; var lastPct = -2
                            var n = input.read(buf)
                            while (n >= 0) {
                                out.write(buf, 0, n); got += n
                                val pct = if (total > 0) (got * 100 / total).toInt() else -1
                                if (pct != lastPct) { lastPct = pct; act.runOnUiThread { progress(pct) } }
                                n = input.read(buf)
                            }
                        }
                    }
                    break
                }
                // It must parse as an APK, carry this app's package name and have a version code
                // above this build's.
                val pi = act.packageManager.getPackageArchiveInfo(f.path, 0)
                    ?: throw Exception("APK file thik na")
                val vc = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode
                         else pi.versionCode.toLong()
                if (pi.packageName != act.packageName) throw Exception("Bhul APK (onno app)")
                if (vc <= BuildConfig.VERSION_CODE) throw Exception("Eta notun version na")
                install(act, f)
                // null here only means the session was committed; the install result arrives later
                // through InstallReceiver.
                act.runOnUiThread { done(null) }
            } catch (e: Exception) {
                act.runOnUiThread { done(e.message ?: "Update hoyni") }
            } finally { busy = false }
        }
    }

    private fun install(ctx: Context, f: File) {
        val inst = ctx.packageManager.packageInstaller
        val p = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        p.setAppPackageName(ctx.packageName)
        // On API 31 and later the session asks to install without a confirmation prompt.
        if (Build.VERSION.SDK_INT >= 31) p.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val sid = inst.createSession(p)
        inst.openSession(sid).use { s ->
            s.openWrite("CalmeLix.apk", 0, f.length()).use { out ->
                FileInputStream(f).use { it.copyTo(out) }; s.fsync(out)
            }
            val i = Intent(ctx, InstallReceiver::class.java)
                .setAction("com.calmelix.app.INSTALL_STATUS")
            // Using the session id as request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras on API 31 and later.
            val pi = android.app.PendingIntent.getBroadcast(
                ctx, sid, i,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31)
                            android.app.PendingIntent.FLAG_MUTABLE else 0))
            s.commit(pi.intentSender)
        }
    }
}
