// Stands in for androidx.webkit.WebViewFeature, which Maven Central does not serve: only what
// MainActivity.buildWebView calls. No WebView provider is here, so every feature reads as
// unsupported and the app's own fallback, inject() on page start and finish, carries the scripts.
package androidx.webkit

object WebViewFeature {
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    @JvmStatic fun isFeatureSupported(feature: String): Boolean = false
}
