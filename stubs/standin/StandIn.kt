// Stands in for the network: while on, every http/https request this JVM makes to an outside host
// goes to one local server (Answers) that plays YouTube, SponsorBlock, DeArrow, Return YouTube
// Dislike and GitHub from stubs/data/standin.json. The app's URLs stay as written.
// Tests call standin.StandIn.start() in @Before; stop() makes outside requests fail as with no network.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.Executors

object StandIn {
    // JVM-wide state sits in System properties: each Robolectric sandbox loads its own copy of this
    // class, but a JVM has one URL handler factory and keeps one server.
    private const val PORT = "standin.port"       // "" while off; the handler reads it per request
    private const val LIVE = "standin.live"       // the server's port, kept while off
    private const val FACTORY = "standin.factory"

    // Loopback and Maven's own downloads (Robolectric may fetch android-all) are never rewritten.
    private val PASS = listOf("127.0.0.1", "localhost", "[::1]", "::1",
        "repo.maven.apache.org", "repo1.maven.org", "maven.google.com", "dl.google.com")

    /** Starts the server (or takes the one already running in this JVM), turns the rewrite on, returns the port. */
    @Synchronized fun start(): Int {
        val port = System.getProperty(LIVE)?.toIntOrNull()?.takeIf(::alive) ?: serve()
        install()
        System.setProperty(PORT, port.toString())
        return port
    }

    /** Outside requests now fail with UnknownHostException; the server stays up for the next start(). */
    fun stop() { System.setProperty(PORT, "") }

    private fun alive(port: Int) = try {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500) }; true
    } catch (_: IOException) { false }

    private fun serve(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { Answers.handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        // Started from a daemon thread, so the server's dispatcher thread inherits daemon and never
        // keeps the JVM alive.
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        System.setProperty(LIVE, s.address.port.toString())
        return s.address.port
    }

    private fun install() {
        if (System.getProperty(FACTORY) != null) return
        // The JDK's own handlers, held through URLs made before the factory replaces them: a URL
        // built with one of these as context gets a real java.net.HttpURLConnection.
        val jdk = mapOf("http" to URL("http://127.0.0.1/"), "https" to URL("https://127.0.0.1/"))
        URL.setURLStreamHandlerFactory { p -> jdk[p]?.let { Rewrite(it, jdk.getValue("http")) } }
        System.setProperty(FACTORY, "1")
    }

    private class Rewrite(val own: URL, val http: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, null)

        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            val host = u.host.lowercase()
            if (PASS.any { host == it || host.endsWith(".$it") })
                return URL(own, u.toExternalForm()).let { if (p == null) it.openConnection() else it.openConnection(p) }
            val port = System.getProperty(PORT).orEmpty()
            if (port.isEmpty()) throw UnknownHostException(host)
            return URL(http, "http://127.0.0.1:$port/$host${u.file}").openConnection()
        }

        override fun getDefaultPort() = own.defaultPort
    }
}
