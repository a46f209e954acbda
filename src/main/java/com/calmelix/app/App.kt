/*
 * Installs a crash recorder for the whole process at startup and offers static helpers to check
 * for and consume the saved report. onCreate first initialises Prefs, then replaces the default
 * uncaught-exception handler with one that writes a report to last_crash.txt in filesDir before
 * passing control to the handler it replaced. hasCrash and takeCrash read that same file, and
 * takeCrash deletes it so each report is handed out once.
 */
package com.calmelix.app

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class App : Application() {
    /**
     * Before API 28 the name is read from /proc/self/cmdline with NUL and space padding trimmed; a
     * failed read gives "".
     */
    private fun procName(): String =
        if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
        else try { File("/proc/self/cmdline").readText().trim('\u0000', ' ') } catch (_: Exception) { "" }

    override fun onCreate() {
        super.onCreate()

        Prefs.init(this)

        // Writes the crash report to last_crash.txt, then hands over to the previous handler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val ver = try {
                    packageManager.getPackageInfo(packageName, 0).versionName
                } catch (_: Exception) { "?" }
                // The stack trace is capped at its first 6000 characters; the header lines are
                // kept in full.
                val info = "CalmeLix $ver | Android ${Build.VERSION.RELEASE} " +
                    "(API ${Build.VERSION.SDK_INT}) | ${Build.MANUFACTURER} ${Build.MODEL}\n" +
                    "Thread: ${thread.name}\n\n${sw.toString().take(6000)}"
                File(filesDir, "last_crash.txt").writeText(info)
            } catch (_: Exception) { /* recorder must never itself throw */ }
            // Delegation runs after the write attempt, even if it failed, so the previous handler
            // still sees every exception.
            defaultHandler?.uncaughtException(thread, e)
        }
    }

    companion object {
        fun hasCrash(app: Context): Boolean = File(app.filesDir, "last_crash.txt").exists()
        fun takeCrash(app: Context): String? {
            val f = File(app.filesDir, "last_crash.txt")
            if (!f.exists()) return null
            val text = try { f.readText() } catch (_: Exception) { null }
            // The file is deleted even when reading it failed, in which case null is returned and
            // the report is lost.
            f.delete()
            return text
        }
    }
}
