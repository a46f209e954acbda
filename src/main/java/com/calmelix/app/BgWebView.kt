package com.calmelix.app

import android.content.Context
import android.webkit.WebView

/** Keeps JS / audio / video running while the app is backgrounded by always
 *  reporting the window as visible. */
class BgWebView(ctx: Context) : WebView(ctx) {
    override fun onWindowVisibilityChanged(visibility: Int) {
        // Always passes VISIBLE, whatever the real value, so the WebView never sees its window as
        // hidden.
        super.onWindowVisibilityChanged(VISIBLE)
    }
}
