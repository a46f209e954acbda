package com.calmelix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start command (README), not a test: starts the real MainActivity under Robolectric, with a
 * launcher intent or, given -Dlink=URL, the VIEW intent a shared link sends, and prints what the
 * user would see. -Dstandin=on answers the outside services from the stand-in server (stubs/).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        TestSupport.resetPrefs()
        if (System.getProperty("standin") == "on") println("Stand-in server on port ${standin.StandIn.start()}")
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("WebView loaded: ${shadowOf(act.webView).lastLoadedUrl}")
        println("On screen:")
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            val label = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: v.contentDescription ?: ""
            println("  ".repeat(depth) + "${v.javaClass.simpleName} $label")
            if (v is ViewGroup && v !is android.webkit.WebView) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(act.findViewById(android.R.id.content), 1)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Showing: ${it.javaClass.simpleName}"); walk(it.window!!.decorView, 1)
        }
    }
}
