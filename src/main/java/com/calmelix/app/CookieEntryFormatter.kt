package com.calmelix.app

// Formats a cookie entry as "name=value".
object CookieEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    /**
     * Key and value are joined unescaped, so key a and value 1 give a=1.
     */
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}
