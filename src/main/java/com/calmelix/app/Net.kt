package com.calmelix.app

import java.net.HttpURLConnection
import java.net.URL

// Chhoto HTTP helper: status + body text. Error status-eo body ferot dey (API-gulo 404-e
// karon lekhe); network fail hole IOException caller-er kache jay.
object Net {
    fun get(url: String, ua: String, timeoutMs: Int): Pair<Int, String> = call(url, ua, null, timeoutMs)

    fun post(url: String, ua: String, json: String, timeoutMs: Int): Pair<Int, String> = call(url, ua, json, timeoutMs)

    private fun call(url: String, ua: String, json: String?, timeoutMs: Int): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs
            c.setRequestProperty("User-Agent", ua)
            if (json != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(json.toByteArray()) }
            }
            val code = c.responseCode
            // errorStream is null when an error reply has no body.
            val body = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return code to body
        } finally { c.disconnect() }
    }
}
