// Stands in for androidx.webkit.WebViewCompat, which Maven Central does not serve: only what
// MainActivity.buildWebView calls.
package androidx.webkit

import android.webkit.WebView

object WebViewCompat {
    // The real one throws this too when the provider lacks DOCUMENT_START_SCRIPT, as here.
    @JvmStatic fun addDocumentStartJavaScript(webView: WebView, script: String, origins: Set<String>) {
        throw UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported")
    }
}
