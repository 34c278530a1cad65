/*
 * Replaces every http and https connection in the JVM with a fake. The fake answers from the
 * answers map and records each request in requests, so tests can check what the app asked for. The
 * JVM accepts setURLStreamHandlerFactory only once, hence the installed flag.
 */
package tv.belsario.tplay

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the internet, so that no test reaches it: a host in [answers] answers each request
 * with that HTTP code (and an empty body), any other host cannot be reached.
 */
object FakeInternet {
    /**
     * Host name to the HTTP status it answers with; TestWorld.reset clears it after each test.
     */
    val answers = ConcurrentHashMap<String, Int>()
    /**
     * One entry per connected request: method, URL and User-Agent header, separated by spaces.
     */
    val requests = CopyOnWriteArrayList<String>()
    private var installed = false

    /** From a @BeforeClass, so that it is in place before the app starts loading its configs. */
    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        // Other protocols get null, which leaves the JDK's own handler in place.
        URL.setURLStreamHandlerFactory { protocol -> if (protocol.startsWith("http")) Handler else null }
    }

    fun awaitRequests(count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 seconds; on timeout it returns what has arrived, and the
        // caller's assert reports the shortfall.
        while (requests.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return requests.toList()
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection = object : HttpURLConnection(url) {
            override fun connect() {
                if (connected) return
                // An unknown host fails before anything is recorded, so requests holds only hosts
                // that answer.
                if (!answers.containsKey(url.host)) throw UnknownHostException(url.host)
                requests.add("$requestMethod $url ${getRequestProperty("User-Agent")}")
                connected = true
            }

            // connect runs first, so the request is recorded even when only the status code is
            // read.
            override fun getResponseCode(): Int = connect().let { answers.getValue(url.host) }

            override fun getInputStream(): InputStream = connect().let { ByteArrayInputStream(ByteArray(0)) }

            override fun disconnect() {}

            override fun usingProxy() = false
        }
    }
}
