package com.calmelix.app

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Rounds the mini player's corners to 12dp, compensating for its scale.
class MiniOutlineProvider(private val d: Float, private val scale: Float) : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        // The radius is divided by scale so that it stays 12dp after scaling. For example, d=3 and
        // scale 0.5 give 72.
        o.setRoundRect(0, 0, v.width, v.height, 12 * d / scale)
    }
}
