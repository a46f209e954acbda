/*
 * Runs the app's page scripts in headless Chromium against a local HTTP server. The server returns
 * harness files from the test resources and the real /assets files from src/main. It holds the
 * page open through /hold until the harness reports /done. Chromium's --dump-dom output is written
 * to a temp file. The test parses that output for one list item per case and expects each one to
 * read "ok".
 */
package com.calmelix.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page scripts on a stand-in page (src/test/resources/pagejs) in headless Chromium (Debian package chromium), served
 *  over http so they see real paths; its /hold image keeps --dump-dom waiting until harness.js calls /done. */
class PageScriptTest {
    @Test fun pageScriptsDoEachJob() {
        // The test cannot run without the system Chromium binary, so it fails early with the
        // install hint.
        assertTrue("chromium missing: apt-get install -y chromium", File("/usr/bin/chromium").canExecute())
        val done = CountDownLatch(1)
        // Port 0 lets the OS pick a free port; the chosen port is read back when the URL is built.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.executor = Executors.newCachedThreadPool() // /hold blocks its thread
        srv.createContext("/") { ex ->
            val p = ex.requestURI.path
            // /hold waits up to 90 seconds for /done to count the latch down, and then still
            // returns a body or a 404.
            if (p == "/hold") done.await(90, SECONDS) else if (p == "/done") done.countDown()
            // /assets/... maps to src/main/assets/...; "/" maps to harness.html; every other path
            // is looked up under the pagejs resources.
            val f = if (p.startsWith("/assets/")) File("src/main$p") else File("src/test/resources/pagejs", if (p == "/") "harness.html" else p)
            val body = if (f.isFile) f.readBytes() else ByteArray(0)
            // A length of -1 sends a 404 with no body, and the empty array write then adds
            // nothing.
            ex.sendResponseHeaders(if (f.isFile) 200 else 404, if (f.isFile) body.size.toLong() else -1)
            ex.responseBody.use { it.write(body) }
        }
        srv.start()
        val dir = kotlin.io.path.createTempDirectory("pagejs").toFile()
        try {
            val proc = ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=$dir/p", "--autoplay-policy=no-user-gesture-required", "--dump-dom", "http://127.0.0.1:${srv.address.port}/")
                .redirectOutput(File(dir, "dom")).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // A hung browser is killed after 120 seconds, and whatever DOM was dumped is parsed
            // anyway.
            if (!proc.waitFor(120, SECONDS)) proc.destroyForcibly()
            // Builds a map from li id to text, for example <li id="pip">ok</li> gives "pip" to
            // "ok".
            val got = Regex("<li id=\"(\\w+)\">([^<]*)</li>").findAll(File(dir, "dom").readText()).associate { it.groupValues[1] to it.groupValues[2] }
            val cases = ("emptyFirst prune state sponsor commands dislike channel end history gesture speed openVideo itemMenu shortsBlock " +
                "islamic reapply autoPlay pip").split(" ")
            // Maps are compared instead of a plain check so that a failure shows each case's
            // actual text, or null where the harness never wrote that case.
            assertEquals(cases.associateWith { "ok" }, cases.associateWith { got[it] })
        } finally {
            // Stopping the server also releases a /hold thread that is still waiting, and the temp
            // directory holds the browser profile and the dump.
            srv.stop(0); dir.deleteRecursively()
        }
    }
}
