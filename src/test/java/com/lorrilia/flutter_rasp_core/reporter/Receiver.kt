/*
 * Provides a local report endpoint for tests: an HTTP or HTTPS server that records each request
 * and answers with a scripted list of statuses. It also provides eventually, which polls a
 * condition until a deadline.
 */
package com.lorrilia.flutter_rasp_core.reporter

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import org.junit.Assert.assertTrue

/** A report endpoint on 127.0.0.1: answers each POST with the next of [statuses] (the last repeats). */
class Receiver(
    private vararg val statuses: Int = intArrayOf(200),
    private val answerAfterMs: Long = 0,
    tls: SSLContext? = null,
) : AutoCloseable {
    class Request(val headers: Headers, val body: String)

    /**
     * Requests in arrival order. next waits on this queue, and tests may also poll it directly.
     */
    val requests = LinkedBlockingQueue<Request>()
    private var answered = 0
    private val server = (if (tls != null) HttpsServer.create().apply { httpsConfigurator = HttpsConfigurator(tls) } else HttpServer.create()).apply {
        // Port 0 lets the OS pick a free port, which endpoint reads back once the server is bound.
        bind(InetSocketAddress("127.0.0.1", 0), 0)
        executor = Executors.newCachedThreadPool()
        // The root context handles every path, including /reports.
        createContext("/") { exchange ->
            requests.add(Request(exchange.requestHeaders, exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            // Synchronised because the cached thread pool can run several exchanges at once. With
            // statuses 503, 503, 200, the answers are 503, 503, 200, 200 and so on.
            val status = synchronized(this@Receiver) { statuses[minOf(answered++, statuses.size - 1)] }
            // The request is already queued at this point, so tests see it even while the answer
            // is held back.
            Thread.sleep(answerAfterMs)
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    val endpoint = "${if (tls != null) "https" else "http"}://127.0.0.1:${server.address.port}/reports"

    fun next(timeoutMs: Long = 5_000): Request? = requests.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.stop(0)
}

/** Waits up to 5 s for [condition], running [poll] before each look. */
fun eventually(what: String, poll: () -> Unit = {}, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    // The condition is checked right after each poll. After 5 s, the next failed check fails the
    // test with [what].
    while (run { poll(); !condition() }) {
        assertTrue(what, System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}
