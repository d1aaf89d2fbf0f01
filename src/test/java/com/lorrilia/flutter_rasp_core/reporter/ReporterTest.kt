/*
 * Tests Reporter and its encrypted report queue against Receiver endpoints. It covers report
 * content and signing, threats reported once per session, the exit deadline, queue pruning and
 * corrupt files, shipping reports left by an earlier reporter, retries and drops by HTTP status,
 * and certificate pinning. An undelivered report stays as a file in queueDir, so the file count
 * shows what happened after each send. The Reporter singleton is disposed after every test.
 */
package com.lorrilia.flutter_rasp_core.reporter

import android.app.Application
import java.io.File
import java.security.KeyStore
import java.security.Security
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.EncryptedBlobDecoder
import unnamed.KeyStoreKeyProvider
import unnamed.ReportQueue

@RunWith(RobolectricTestRunner::class)
class ReporterTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val queueDir get() = File(context.filesDir, "flutter_rasp_reports")
    /**
     * A missing directory counts as an empty queue.
     */
    private fun queued(): List<File> = queueDir.listFiles()?.toList() ?: emptyList()

    @Before
    fun installDeviceKeystore() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    @After
    fun dispose() = Reporter.dispose()

    /**
     * Fixed settings: 2 s HTTP timeout, 10 breadcrumbs, 10 pending reports, all captures on, and
     * no user id.
     */
    private fun config(
        endpoint: String,
        hmacKey: String? = null,
        pinnedCertPem: ByteArray? = null,
        exitTimeoutMs: Long = 3_000,
        retryBackoffsMs: List<Long> = emptyList(),
        headers: Map<String, String> = emptyMap(),
    ) = ReporterConfig(
        endpoint, headers, hmacKey, pinnedCertPem, exitTimeoutMs, 2_000, 10, 10, retryBackoffsMs,
        true, true, true, true, null,
    )

    @Test
    fun captureExceptionPostsTheSignedReport() = Receiver().use { receiver ->
        val reporter = Reporter.init(
            context,
            config(receiver.endpoint, hmacKey = "secret", headers = mapOf("Authorization" to "Bearer t")),
        )
        reporter.setActivePolicy(listOf("root"))
        reporter.setUserId("user-7")
        reporter.addBreadcrumb("nav", "info", "opened settings", mapOf("screen" to "settings"))
        reporter.captureException("flutterError", "boom", "at main()", "widgets")

        val request = receiver.next()!!
        val report = JSONObject(request.body)
        // The report carries the event, the breadcrumbs with their data, the device, app and
        // network details, the active exit policy and the user.
        assertEquals("flutterError", report.getString("event"))
        assertEquals("boom", report.getString("message"))
        assertEquals("at main()", report.getString("stackTrace"))
        assertEquals("widgets", report.getJSONObject("extras").getString("library"))
        val crumb = report.getJSONArray("breadcrumbs").getJSONObject(0)
        assertEquals("opened settings", crumb.getString("message"))
        assertEquals("settings", crumb.getJSONObject("data").getString("screen"))
        assertEquals("android", report.getJSONObject("device").getString("platform"))
        assertEquals(context.packageName, report.getJSONObject("app").getString("packageName"))
        assertTrue(report.getJSONObject("network").has("type"))
        assertEquals("root", report.getJSONObject("policy").getJSONArray("exitThreats").getString(0))
        assertEquals("user-7", report.getJSONObject("user").getString("id"))

        assertEquals("Bearer t", request.headers.getFirst("Authorization"))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")) }
        // The expected signature is the lowercase hex of HMAC-SHA256 over the exact body bytes,
        // two digits per byte, 64 characters in all.
        val expected = mac.doFinal(request.body.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, request.headers.getFirst("X-Rasp-Signature"))
        eventually("delivered report leaves the queue") { queued().isEmpty() }
    }

    @Test
    fun eachThreatIsReportedOncePerSession() = Receiver().use { receiver ->
        val reporter = Reporter.init(context, config(receiver.endpoint))
        // [root, hook] reports both threats; [hook] adds nothing new and sends nothing; [hook,
        // vpn] reports only vpn.
        reporter.reportThreatDetected(listOf("root", "hook"))
        reporter.reportThreatDetected(listOf("hook"))
        reporter.reportThreatDetected(listOf("hook", "vpn"))

        val first = JSONObject(receiver.next()!!.body).getJSONArray("detectedThreats")
        assertEquals(listOf("root", "hook"), List(first.length()) { first.getString(it) })
        val second = JSONObject(receiver.next()!!.body).getJSONArray("detectedThreats")
        assertEquals(listOf("vpn"), List(second.length()) { second.getString(it) })
        // No third request within 300 ms confirms that the middle call sent nothing.
        assertNull(receiver.next(300))
    }

    @Test
    fun exitThreatIsDeliveredBeforeReturning() = Receiver().use { receiver ->
        Reporter.init(context, config(receiver.endpoint)).reportExitThreat(listOf("debug"))

        // poll() does not wait, so the request must already have arrived by the time
        // reportExitThreat returned.
        val report = JSONObject(receiver.requests.poll()!!.body)
        assertEquals("enforcedExit", report.getString("event"))
        assertEquals("debug", report.getString("crashThreat"))
        assertTrue(queued().isEmpty())
    }

    @Test
    fun exitThreatReturnsByTheDeadlineAndStaysQueued() = Receiver(answerAfterMs = 3_000).use { receiver ->
        val reporter = Reporter.init(context, config(receiver.endpoint, exitTimeoutMs = 500))
        // The receiver holds its answer for 3 s, against an exit deadline of 500 ms.
        val started = System.currentTimeMillis()
        reporter.reportExitThreat(listOf("hook"))

        // Returning well before the 3 s answer, with some slack over the deadline, shows the
        // deadline was applied.
        assertTrue(System.currentTimeMillis() - started < 1_500)
        // The unanswered exit report stays on disk for a later send.
        assertEquals(1, queued().size)
    }

    @Test
    fun queueKeepsReportsEncryptedPrunesTheOldestAndDropsCorruptFiles() {
        // A limit of 2, so the third enqueue below leaves only two reports.
        val queue = ReportQueue(context, 2, KeyStoreKeyProvider(context))
        queue.enqueue("a", """{"secret":"first"}""")
        queue.enqueue("b", """{"secret":"second"}""")

        val blob = File(queueDir, "a.bin").readBytes()
        // Each blob starts with the decoder's MAGIC followed by a version byte of 1, five bytes in
        // all.
        assertArrayEquals(EncryptedBlobDecoder.MAGIC + byteArrayOf(1), blob.copyOfRange(0, 5))
        // ISO-8859-1 maps each byte to exactly one character, so plain text stored in the blob
        // would show up in this search.
        assertFalse(String(blob, Charsets.ISO_8859_1).contains("secret"))
        assertEquals(setOf("a" to """{"secret":"first"}""", "b" to """{"secret":"second"}"""), queue.readReports().toSet())

        // Makes a the oldest file, so it is the one pruned.
        File(queueDir, "a.bin").setLastModified(1_000_000)
        File(queueDir, "b.bin").setLastModified(2_000_000)
        queue.enqueue("c", "{}")
        assertEquals(setOf("b", "c"), queue.readReports().map { it.first }.toSet())

        // A valid header followed by 40 bytes that do not decrypt: readReports skips the file and
        // deletes it.
        File(queueDir, "b.bin").writeBytes(EncryptedBlobDecoder.MAGIC + byteArrayOf(1) + ByteArray(40))
        assertEquals(listOf("c"), queue.readReports().map { it.first })
        assertFalse(File(queueDir, "b.bin").exists())
    }

    @Test
    fun theNextInitShipsWhatAnEarlierReporterLeftQueued() {
        Receiver(503).use { down ->
            Reporter.init(context, config(down.endpoint)).captureException("first", null, null, null)
            // The 503 answer with no backoffs means a single attempt, and the report stays queued.
            assertNotNull(down.next())
            eventually("report stays queued") { queued().size == 1 }
        }
        Receiver().use { up ->
            Reporter.init(context, config(up.endpoint))
            // Calling init alone sends what is queued, to the new endpoint.
            assertEquals("first", JSONObject(up.next()!!.body).getString("event"))
            eventually("flushed report leaves the queue") { queued().isEmpty() }
        }
    }

    @Test
    fun clientErrorsDropTheReport() = Receiver(400).use { receiver ->
        Reporter.init(context, config(receiver.endpoint, retryBackoffsMs = listOf(50))).captureException("e", null, null, null)
        // A 400 drops the report at once even though a retry is configured, so no second request
        // arrives.
        assertNotNull(receiver.next())
        eventually("rejected report leaves the queue") { queued().isEmpty() }
        assertNull(receiver.next(300))
    }

    @Test
    fun serverErrorsAreRetriedOnTheBackoffsUntilDelivered() = Receiver(503, 503, 200).use { receiver ->
        Reporter.init(context, config(receiver.endpoint, retryBackoffsMs = listOf(50, 100))).captureException("e", null, null, null)
        // Two backoffs allow two retries: 503 at once, 503 after 50 ms, then 200 after a further
        // 100 ms.
        repeat(3) { assertNotNull(receiver.next()) }
        eventually("delivered report leaves the queue") { queued().isEmpty() }
    }

    @Test
    fun retriesStopWhenTheBackoffsRunOut() = Receiver(503).use { receiver ->
        Reporter.init(context, config(receiver.endpoint, retryBackoffsMs = listOf(50, 50))).captureException("e", null, null, null)
        // One first attempt plus one retry per backoff makes three requests; after that the report
        // stays queued.
        repeat(3) { assertNotNull(receiver.next()) }
        assertNull(receiver.next(500))
        assertEquals(1, queued().size)
    }

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool: (TLS context, PEM). */
    private fun certificate(): Pair<SSLContext, ByteArray> {
        // Deleted so that keytool creates the keystore file itself.
        val store = File.createTempFile("receiver", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "receiver", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit",
        ).redirectErrorStream(true).start()
        // Drains keytool's output so the process cannot stall on a full pipe before waitFor
        // returns.
        process.inputStream.readBytes()
        assertEquals(0, process.waitFor())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        // The server presents this key; it needs no trust managers of its own.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val der = keys.getCertificate("receiver").encoded
        // The MIME Base64 encoder breaks the DER bytes into 76-character lines between the PEM
        // markers.
        val pem = "-----BEGIN CERTIFICATE-----\n" +
            java.util.Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n"
        return tls to pem.toByteArray()
    }

    @Test
    fun pinnedCertificateDecidesWhetherTheReportIsDelivered() {
        val (tls, pem) = certificate()
        // A second, unrelated certificate to pin against.
        val (_, otherPem) = certificate()
        Receiver(tls = tls).use { receiver ->
            Reporter.init(context, config(receiver.endpoint, pinnedCertPem = otherPem)).captureException("e", null, null, null)
            // Pinned to the other certificate, no request reaches the receiver, and the report
            // stays queued.
            assertNull(receiver.next(1_000))
            eventually("unpinned report stays queued") { queued().size == 1 }

            // A new init pinned to the right certificate sends the report that was left queued.
            Reporter.init(context, config(receiver.endpoint, pinnedCertPem = pem))
            assertNotNull(receiver.next())
            eventually("pinned report leaves the queue") { queued().isEmpty() }
        }
    }
}
