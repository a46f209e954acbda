package com.calmelix.app

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared test plumbing: a clean Prefs store per test, looper idling, and the app's own start. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** Prefs is a JVM-wide object: point it at this test's application with an empty store. */
    fun resetPrefs() {
        Prefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(Prefs, null)
        Prefs.init(app)
        Prefs.sp.edit().clear().commit()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [cond] holds, for work that a background thread posts back. */
    fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        idle()
        assertTrue("condition not met in $ms ms", cond())
    }

    /** Starts MainActivity the way the launcher (or a VIEW intent) does; first-run welcome marked done. */
    fun startMain(intent: Intent = Intent(Intent.ACTION_MAIN), welcomed: Boolean = true): ActivityController<MainActivity> {
        if (welcomed) Prefs.sp.edit().putBoolean("welcomed", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
}
