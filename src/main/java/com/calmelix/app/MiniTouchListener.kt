/*
 * Adapts handleMiniTouch to View.OnTouchListener by passing every captured value along with each
 * event. The Ref objects are shared mutable boxes, so drag positions and the moved flag persist
 * between touch events and are visible to whoever else holds them. The returned Boolean tells
 * Android whether the event was consumed.
 */
package com.calmelix.app

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

// ---------- Mini player plumbing ----------
// Forwards touches on the mini player to the drag handler with its captured state.
class MiniTouchListener(
    private val dragStartX: Ref.FloatRef,
    private val layout: FrameLayout,
    private val dragX: Ref.FloatRef,
    private val dragY: Ref.FloatRef,
    private val dragStartY: Ref.FloatRef,
    private val moved: Ref.BooleanRef,
    private val density: Float,
    private val activity: MainActivity,
    private val minW: Int,
    private val minH: Int,
    private val webView: WebView
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return handleMiniTouch(dragStartX, layout, dragX, dragY, dragStartY, moved, density, activity, minW, minH, webView, view, event)
    }
}
