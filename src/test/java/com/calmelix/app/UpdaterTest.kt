package com.calmelix.app

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app get() = TestSupport.app

    @Before fun setUp() {
        standin.StandIn.start()
        TestSupport.resetPrefs()
        // Every test reads the repo name from Prefs; "calmelix/broken" is swapped in for the
        // failure cases.
        Prefs.set("update_repo", "calmelix/releases")
        // Install permission is granted so the install path is not stopped by the permission
        // check.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /** Runs [f] and waits for the message it hands back (from a worker thread). */
    private fun msg(f: ((String?) -> Unit) -> Unit): String? {
        // Unit marks "no answer yet", which keeps it apart from a callback that answers with null.
        val r = AtomicReference<Any>(Unit)
        f { r.set(it) }
        TestSupport.waitFor(15000) { r.get() != Unit }
        return r.get() as String?
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Returns the TextView whose text matches exactly, only while the latest dialog is showing;
     * otherwise it returns null.
     */
    private fun sheetText(t: String): TextView? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.window?.decorView?.let(::views)?.filterIsInstance<TextView>()?.firstOrNull { it.text.toString() == t }

    @Test fun updateSheetDownloadsApkAndCommitsSession() {
        TestSupport.startMain(Intent(MainActivity.ACTION_UPDATE))
        // Delayed work posted at start has to run before the check result can reach the sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        TestSupport.waitFor(15000) { sheetText("CalmeLix 7.5") != null }
        assertEquals("7.5", Updater.pending()?.name)
        sheetText("⬆  Ekhon update korun")!!.performClick()
        TestSupport.waitFor(15000) { ShadowToast.getTextOfLatestToast()?.startsWith("Install shuru") == true }
        // Exactly one session must exist, and it must belong to this package.
        val s = app.packageManager.packageInstaller.allSessions.single()
        assertEquals("com.calmelix.app", s.appPackageName)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.calmelix.app.INSTALL_STATUS" })
        // Once the install has started, the pending update is cleared.
        assertNull(Updater.pending())
    }

    @Test fun installReceiverOpensConfirmAndReports() {
        fun status(st: Int) = Intent(app, InstallReceiver::class.java)
            .setAction("com.calmelix.app.INSTALL_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, st)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION carries the system confirm intent, which the receiver has to
        // launch.
        app.sendBroadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        TestSupport.idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        app.sendBroadcast(status(PackageInstaller.STATUS_SUCCESS)); TestSupport.idle()
        assertEquals("Update install hoyeche", ShadowToast.getTextOfLatestToast())
        app.sendBroadcast(status(PackageInstaller.STATUS_FAILURE_ABORTED)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "User cancel")); TestSupport.idle()
        // The failure toast adds the status message that PackageInstaller supplies.
        assertEquals("Install hoyni: User cancel", ShadowToast.getTextOfLatestToast())
    }

    @Test fun selfUpdateRefusesHttpLinkAndOlderApk() {
        val act = TestSupport.startMain().get()
        // A plain http APK link is refused before any download.
        val http = Updater.Info("7.5", 32, "", "http://github.com/calmelix/releases/releases/download/v7.5/CalmeLix-7.5.apk")
        assertEquals("Update link thik na", msg { cb -> SelfUpdate.start(act, http, {}, cb) })
        Prefs.set("update_repo", "calmelix/broken")
        // The broken repo's check stores a pending release that SelfUpdate then rejects as not
        // newer.
        msg { cb -> Updater.checkApp(app, false, cb) }
        assertEquals("Eta notun version na", msg { cb -> SelfUpdate.start(act, Updater.pending()!!, {}, cb) })
        // Neither refusal leaves an install session behind.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun updateFiltersStoresValidListAndRejectsInvalid() {
        assertTrue(msg { cb -> Updater.updateFilters(cb) }!!.startsWith("Filter update hoyeche"))
        assertTrue(Prefs.sp.getLong("filters_time", 0L) > 0)
        assertTrue(Filters.blocked("ads.standin-tracker.example", "/"))
        TestSupport.resetPrefs(); Prefs.set("update_repo", "calmelix/broken")
        assertEquals("Filter list thik na, ager list-i thaklo", msg { cb -> Updater.updateFilters(cb) })
        // A rejected list is not written, so the value stored in filters_json stays unchanged.
        assertEquals("", Prefs.sp.getString("filters_json", ""))
    }

    @Test fun checkWithoutSourceSaysSo() {
        Prefs.set("update_repo", "")
        assertTrue(msg { cb -> Updater.checkApp(app, false, cb) }!!.startsWith("Update source set kora nei"))
        // With no source, no update JSON is stored.
        assertFalse(Prefs.sp.contains("app_update_json"))
    }
}
