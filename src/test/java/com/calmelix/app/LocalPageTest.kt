/*
 * Checks each page of local.html in headless Chromium. It writes a copy of the page with app.js
 * injected into head, loads it with the page name as the fragment, and lets virtual time run. It
 * then reads the text that app.js wrote into #out from the dumped DOM. If the chromium binary is
 * absent, the test fails instead of being skipped.
 */
package com.calmelix.app

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * local.html in headless Chromium (apt: chromium; missing means fail, not skip) with the recording App stand-in
 * src/test/resources/localpage/app.js, which clicks through each page and writes "ok" or what was missing into #out.
 */
class LocalPageTest {
    private fun run(page: String): String {
        val dir = Files.createTempDirectory("localpage").toFile()
        try {
            val app = javaClass.getResource("/localpage/app.js")!!.readText()
            val html = File(dir, "h.html")
            html.writeText(File("src/main/assets/local.html").readText().replaceFirst("<head>", "<head><script>$app</script>"))
            val dom = File(dir, "dom.html")
            val p = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--user-data-dir=$dir/ud",
                "--virtual-time-budget=3000", "--dump-dom", "file://${html.absolutePath}#$page")
                .redirectOutput(dom).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // A hung browser is killed after 90 s; whatever DOM was written by then is parsed, and
            // a missing #out turns into the "no result" text.
            if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly()
            val out = dom.readText()
            // The non-greedy match spans newlines, and a failed match returns the first 300
            // characters of the dump so the assertion shows what came back.
            return Regex("<pre id=\"out\">([\\s\\S]*?)</pre>").find(out)?.groupValues?.get(1) ?: "no result: ${out.take(300)}"
        } finally { dir.deleteRecursively() }
    }

    @Test fun eachPageRendersItsDataAndCallsTheBridge() {
        // Every page runs even after a failure, so one assertion lists each page that did not
        // report "ok", together with its text.
        val bad = listOf("settings", "library", "downloads", "islamic", "subs").map { it to run(it) }.filter { it.second != "ok" }
        assertEquals(emptyList<Pair<String, String>>(), bad)
    }
}
