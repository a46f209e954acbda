package com.calmelix.app

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import java.util.HashMap

/** Biometric / device-credential gate: sets FLAG_SECURE on every activity while
 *  the lock is on and shows a lock cover whenever the app returns to the
 *  foreground after the grace period. The check prefers a biometric prompt
 *  (API 29+) and falls back to the device's own PIN / pattern / password on
 *  any error. */
object AppLock {

    const val REQ = 4242
    private const val GRACE_MS = 30_000L

    /**
     * Counts visible activities across the whole app. Background starts only when the last visible
     * activity stops.
     */
    private var started = 0                 // activities currently visible
    private var unlocked = false             // true while inside an authenticated session
    private var wentBackgroundAt = 0L
    private var asking = false               // the credential screen is up and its result not back yet
    private val covers = HashMap<Activity, View>()

    fun inBackground(): Boolean = started <= 0

    /** Counts the started activity, applies FLAG_SECURE and locks if needed. */
    fun onStart(a: Activity) {
        started++
        // FLAG_SECURE keeps app content out of screenshots and the recents snapshot.
        if (Prefs.b("app_lock")) {
            a.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            a.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Cover + prompt only when lock is on AND a fresh unlock is required. The credential screen
        // stops the activity, so its restart before the result must not ask again.
        if (needs() && !asking) lock(a)
        // In the foreground again: the background time is used up, so later starts don't lock.
        wentBackgroundAt = 0L
    }

    fun onStop() {
        // The count is clamped at 0, so an extra onStop cannot drive it negative and hide the next
        // onStart.
        if (--started <= 0) {
            started = 0
            wentBackgroundAt = System.currentTimeMillis()
        }
    }

    /**
     * Lock off means no lock. Not yet unlocked means always lock. Otherwise the lock returns only
     * after more than GRACE_MS (30 s) in the background. A timestamp of 0 means no background
     * since the app last came to the foreground.
     */
    private fun needs(): Boolean {
        if (!Prefs.b("app_lock")) return false
        if (!unlocked) return true
        return wentBackgroundAt > 0 && System.currentTimeMillis() - wentBackgroundAt > GRACE_MS
    }

    private fun lock(a: Activity) {
        unlocked = false
        // Resetting the timestamp stops a stale background time from triggering a second lock
        // after this one.
        wentBackgroundAt = 0L
        showCover(a)
        prompt(a)
    }

    private fun showCover(a: Activity) {
        // Keeps one cover per activity, so repeated onStart calls do not stack covers.
        if (covers[a] != null) return
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        val cover = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            isClickable = true            // swallow touches so content is unusable
            addView(TextView(a).apply {
                text = "🔒  CalmeLix lock kora ache"
                setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
            })
            addView(Button(a).apply {
                text = "Unlock"
                setOnClickListener { prompt(a) }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = 40 })
        }
        content.addView(cover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        covers[a] = cover
    }

    internal fun success() {
        unlocked = true
        // An unlock applies to the whole session, so every activity's cover is removed, not only
        // the one that prompted.
        covers.forEach { (_, v) -> (v.parent as? ViewGroup)?.removeView(v) }
        covers.clear()
    }

    /**
     * Drops the map entry so the map keeps no reference to the activity. Any view still attached
     * is left alone.
     */
    fun forget(a: Activity) { covers.remove(a) }

    private fun prompt(a: Activity) {
        val km = a.getSystemService(KeyguardManager::class.java)
        // With no PIN, pattern or password on the device there is nothing to confirm, so the app
        // unlocks at once.
        if (!km.isDeviceSecure) {
            Toast.makeText(a, "Phone-e kono screen lock (PIN/pattern) set kora nei, " +
                "tai app lock kaj korbe na", Toast.LENGTH_LONG).show()
            success(); return
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) biometric(a) else keyguard(a, km)
        } catch (_: Exception) {
            keyguard(a, km)           // safe fallback — never a dead end
        }
    }

    @Suppress("DEPRECATION")
    private fun keyguard(a: Activity, km: KeyguardManager) {
        val intent = km.createConfirmDeviceCredentialIntent("CalmeLix", "Unlock korun")
        // A null intent also counts as unlocked, so the user is never left behind a cover that
        // cannot be opened.
        if (intent == null) { success(); return }
        asking = true
        a.startActivityForResult(intent, REQ)
    }

    @RequiresApi(29)
    private fun biometric(a: Activity) {
        val cb = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                success()
            }
            override fun onAuthenticationError(code: Int, msg: CharSequence?) {
                // Errors are ignored; the cover stays and its Unlock button prompts again.
            }
        }
        val bp = BiometricPrompt.Builder(a).setTitle("CalmeLix unlock korun")
        // API 30+ takes authenticator flags. API 29 only has the older device-credential switch.
        if (Build.VERSION.SDK_INT >= 30)
            bp.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        else
            @Suppress("DEPRECATION") bp.setDeviceCredentialAllowed(true)
        bp.build().authenticate(CancellationSignal(), a.mainExecutor, cb)
    }

    /** Hook into the hosting Activity's onActivityResult. Returns true if handled. */
    fun onResult(requestCode: Int, resultCode: Int): Boolean {
        // Any result for REQ counts as handled. Only RESULT_OK unlocks, and a cancel leaves the
        // cover in place.
        if (requestCode != REQ) return false
        asking = false
        if (resultCode == Activity.RESULT_OK) success()
        return true
    }
}
