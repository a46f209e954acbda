package com.calmelix.app

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

// ---------- Mini player plumbing ----------
// Forwards touches on the mini player to the drag handler with its captured state.
class MiniTouchListener(
    private val dragStartX: kotlin.jvm.internal.Ref.FloatRef,
    private val layout: FrameLayout,
    private val dragX: kotlin.jvm.internal.Ref.FloatRef,
    private val dragY: kotlin.jvm.internal.Ref.FloatRef,
    private val dragStartY: kotlin.jvm.internal.Ref.FloatRef,
    private val moved: kotlin.jvm.internal.Ref.BooleanRef,
    private val scale: Float,
    private val activity: MainActivity,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val webView: WebView
) : View.OnTouchListener {
    /**
     * The drag state lives in shared Ref holders, so what handleMiniTouch writes lasts between
     * touches. Its return value decides whether the touch is consumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return handleMiniTouch(dragStartX, layout, dragX, dragY, dragStartY, moved, scale, activity, maxWidth, maxHeight, webView, view, event)
    }
}
