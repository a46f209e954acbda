/*
 * Shows a crash report and offers to copy it, restart the app, or reset and restart it. onCreate
 * picks the report text, builds the whole screen in code, and turns dp values into pixels with the
 * display density. btn makes the uniform full-width action buttons. restart relaunches
 * MainActivity in a fresh task. With reset, it first wipes WebView data, the caches and the
 * calmelix_state prefs, then kills the process.
 */
package com.calmelix.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Process
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/** Shows the last crash report with copy and restart actions. */
class CrashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // takeCrash deletes the file, so if the activity is recreated, the report falls back to
        // the "report" extra or the placeholder text.
        val report = App.takeCrash(this) ?: intent.getStringExtra("report") ?: "Report nei"
        // Pixel sizes below are dp times density; at density 2.0, 20dp of padding becomes 40px.
        val dp = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP; setBackgroundColor(Color.BLACK)
            setPadding((20 * dp).toInt(), (40 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }
        root.addView(TextView(root.context).apply {
            text = "😞  CalmeLix bondho hoye geche"
            setTextColor(Color.WHITE); textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
        })
        root.addView(TextView(root.context).apply {
            text = "Nicher report-ta Copy kore developer-ke pathan. Tarpor \"Abar kholo\" chapun. Barbar crash hole \"Reset kore kholo\" chapun."
            setTextColor(Color.parseColor("#BBBBBB")); textSize = 14f
            setPadding(0, (8 * dp).toInt(), 0, (12 * dp).toInt())
        })

        val scroll = ScrollView(root.context).apply {
            setBackgroundColor(Color.parseColor("#161616"))
        }
        val tv = TextView(scroll.context).apply {
            text = report; setTextColor(Color.parseColor("#E5E5E5"))
            textSize = 11f; typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            val p = (10 * dp).toInt(); setPadding(p, p, p, p)
        }
        scroll.addView(tv)
        // A height of 0 with weight 1 makes the scroll area fill all the space left between the
        // header texts and the buttons.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Copies the full report string, whatever part of the text is selected.
        root.addView(btn("📋  Report copy koro", "#7C3AED") {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("CalmeLix crash", report))
            Toast.makeText(this, "Copy hoyeche — chat-e paste kore pathan", Toast.LENGTH_LONG).show()
        })
        root.addView(btn("▶  Abar kholo", "#047857") { restart(reset = false) })
        root.addView(btn("♻  Reset kore kholo (settings thakbe)", "#3F3F46") { restart(reset = true) })

        setContentView(root)
    }

    private fun btn(label: String, color: String, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label; setTextColor(Color.WHITE); isAllCaps = false; textSize = 15f
            background = GradientDrawable().apply {
                cornerRadius = 12 * resources.displayMetrics.density
                setColor(Color.parseColor(color))
            }
            setOnClickListener { onClick() }
            // Each button is 50dp tall with a 10dp top gap; at density 3.0 that is 150px and 30px.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (50 * resources.displayMetrics.density).toInt())
                .apply { topMargin = (10 * resources.displayMetrics.density).toInt() }
        }

    private fun restart(reset: Boolean) {
        if (reset) {
            // Clears WebView data, caches and the calmelix_state prefs.
            listOf("app_webview", "cache", "code_cache").forEach {
                // deleteRecursively's false result on a partial failure is ignored, and the
                // restart goes ahead anyway.
                File(dataDir, it).deleteRecursively()
            }
            // commit, not apply: the process is killed below, before an async write could land.
            getSharedPreferences("calmelix_state", MODE_PRIVATE).edit().clear().commit()
        }
        // CLEAR_TASK together with NEW_TASK removes the task's existing activities, so
        // MainActivity starts as the only one.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
        // Only a reset kills the process, after the relaunch has been requested; a plain restart
        // keeps the running process.
        if (reset) Process.killProcess(Process.myPid())
    }
}
