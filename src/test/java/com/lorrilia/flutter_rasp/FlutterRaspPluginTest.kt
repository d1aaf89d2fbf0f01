/*
 * Tests the plugin through its channels the way Dart uses them. Each test attaches a fresh plugin
 * to a DartMessenger, sends host calls as encoded argument lists and decodes the replies. A
 * handler stands in for Dart's onThreatsDetected, and Receiver plays the report endpoint. The
 * detector cache is cleared before each test and the reporter disposed after it, because both are
 * held statically and would otherwise carry over between tests.
 */
package com.lorrilia.flutter_rasp

import android.app.Application
import android.os.Looper
import android.os.Process
import android.provider.Settings
import app.rasp.messages.AndroidConfigMessage
import app.rasp.messages.BreadcrumbMessage
import app.rasp.messages.CaptureErrorMessage
import app.rasp.messages.FlutterRaspFlutterApi
import app.rasp.messages.IosConfigMessage
import app.rasp.messages.RaspConfigMessage
import app.rasp.messages.ReporterConfigMessage
import app.rasp.messages.ScanResultMessage
import app.rasp.messages.ThreatResultEntry
import com.lorrilia.flutter_rasp_core.clearRegistryCache
import com.lorrilia.flutter_rasp_core.reporter.Receiver
import com.lorrilia.flutter_rasp_core.reporter.Reporter
import com.lorrilia.flutter_rasp_core.reporter.eventually
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class FlutterRaspPluginTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val messenger = DartMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    private val plugin = FlutterRaspPlugin()
    private val codec = FlutterRaspFlutterApi.codec
    private val threatsOnDart = CopyOnWriteArrayList<List<*>>()

    @Before
    fun attach() {
        // Guarded because this setup runs before every test in the same JVM.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // Otherwise an adb_enabled answer cached by an earlier test could decide the outcome of
        // the monitoring tests.
        clearRegistryCache()
        messenger.setMessageHandler("dev.flutter.pigeon.flutter_rasp.FlutterRaspFlutterApi.onThreatsDetected") { message, reply ->
            threatsOnDart.add((codec.decodeMessage(message) as List<*>)[0] as List<*>)
            reply.reply(codec.encodeMessage(listOf<Any?>()))
        }
        plugin.onAttachedToEngine(binding)
    }

    @After
    fun detach() {
        plugin.onDetachedFromEngine(binding)
        Reporter.dispose()
    }

    /** A host call as Dart makes it: the arguments as a list (null when there are none), the reply decoded. */
    private fun call(name: String, vararg args: Any?): List<*>? {
        // The answer is read right after send returns, so this relies on the messenger replying
        // synchronously. It stays null when nothing answers.
        var answer: List<*>? = null
        messenger.send("dev.flutter.pigeon.flutter_rasp.FlutterRaspHostApi.$name", codec.encodeMessage(args.toList().ifEmpty { null })) {
            answer = codec.decodeMessage(it) as List<*>?
        }
        return answer
    }

    /**
     * No headers, key or pin; 2 s exit deadline and HTTP timeout; 20 breadcrumbs and 20 pending
     * reports; no retries; all captures on; no user id.
     */
    private fun reporterConfig(endpoint: String) = ReporterConfigMessage(
        endpoint, emptyMap(), null, null, 2_000, 2_000, 20, 20, emptyList(), true, true, true, true, null,
    )

    private fun eventually(what: String, condition: () -> Boolean) =
        eventually(what, { shadowOf(Looper.getMainLooper()).idle() }, condition)

    @Test
    fun configureThenScanAnswersForEachEnabledDetector() {
        // An interval of 0 keeps monitoring off, so only the explicit scan runs the detectors.
        val config = RaspConfigMessage(listOf("adbEnabled", "developerMode"), emptyList(), 0, AndroidConfigMessage(emptyList(), emptyList()))
        // configure returns Unit, which handle answers as [null].
        assertEquals(listOf(null), call("configure", config))

        val scan = call("scan")!![0] as ScanResultMessage
        assertEquals(setOf("adbEnabled", "developerMode"), scan.results.map { it.threatName }.toSet())
        // A malformed call answers with code, message and details.
        assertEquals(3, call("configure", "not a config")!!.size)

        plugin.onDetachedFromEngine(binding)
        // With the handlers removed nothing answers, so call returns null.
        assertNull(call("scan"))
    }

    @Test
    fun reporterCallsReachTheReceiver() = Receiver().use { receiver ->
        call("initReporter", reporterConfig(receiver.endpoint))
        call("setUserId", "user-1")
        // The nested object has to come back as nested JSON, and the null as JSON null, after the
        // fromJson conversion.
        call("addBreadcrumb", BreadcrumbMessage(1_000, "nav", "info", "home", """{"route":{"name":"home"},"etag":null}"""))
        call("captureError", CaptureErrorMessage("flutterError", "boom", "at build()", "widgets"))

        // Only captureError sends a report here; the breadcrumb and the user id travel inside it.
        val report = JSONObject(receiver.next()!!.body)
        assertEquals("boom", report.getString("message"))
        assertEquals("user-1", report.getJSONObject("user").getString("id"))
        val crumb = report.getJSONArray("breadcrumbs").getJSONObject(0)
        assertEquals("home", crumb.getJSONObject("data").getJSONObject("route").getString("name"))
        assertEquals(JSONObject.NULL, crumb.getJSONObject("data").get("etag"))
    }

    @Test
    fun exitPolicyConfiguredBeforeTheReporterIsStamped() = Receiver().use { receiver ->
        call("configure", RaspConfigMessage(emptyList(), listOf("vpn", "hook"), 0))
        call("initReporter", reporterConfig(receiver.endpoint))
        call("captureError", CaptureErrorMessage("flutterError", "boom", "at build()", "widgets"))

        val policy = JSONObject(receiver.next()!!.body).getJSONObject("policy")
        assertEquals("[\"vpn\",\"hook\"]", policy.getJSONArray("exitThreats").toString())
    }

    @Test
    fun platformErrorsAreCapturedThenHandedOn() = Receiver().use { receiver ->
        val handedOn = CopyOnWriteArrayList<Throwable>()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // Stands in for the platform's own handler, which the plugin's hook has to wrap and call.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn.add(error) }
        try {
            call("initReporter", reporterConfig(receiver.endpoint))
            val error = IllegalStateException("native boom")
            // Calls whatever the plugin installed as the default handler, as the runtime does for
            // an uncaught exception.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)

            val report = JSONObject(receiver.next()!!.body)
            assertEquals("platformError", report.getString("event"))
            assertEquals("native boom", report.getString("message"))
            // The same error reaches the previous handler after it has been reported.
            assertEquals(listOf(error), handedOn)
        } finally {
            // Restores the JVM-wide handler so that later tests do not run through this plugin's
            // hook.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun monitoringRoundTellsDartAndReportsTheThreats() = Receiver().use { receiver ->
        Settings.Global.putInt(context.contentResolver, "adb_enabled", 1)
        // adb_enabled was set to 1 just above, so the adbEnabled detector finds a threat.
        call("initReporter", reporterConfig(receiver.endpoint))
        // Monitoring every 50 ms with no exit threats: the round tells Dart and sends a report,
        // but must not end the process.
        call("configure", RaspConfigMessage(listOf("adbEnabled"), emptyList(), 50))

        eventually("threats reach Dart") { threatsOnDart.isNotEmpty() }
        assertEquals(listOf("adbEnabled"), threatsOnDart[0])
        assertEquals("threatsDetected", JSONObject(receiver.next()!!.body).getString("event"))
        // Robolectric's ShadowProcess records killProcess calls instead of ending the JVM, which
        // is what lets this check run.
        assertTrue(!ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun exitThreatSendsTheExitReportAndEndsTheProcess() = Receiver().use { receiver ->
        Settings.Global.putInt(context.contentResolver, "adb_enabled", 1)
        call("initReporter", reporterConfig(receiver.endpoint))
        // adbEnabled is both enabled and an exit threat, so the first round reports it and then
        // ends the process.
        call("configure", RaspConfigMessage(listOf("adbEnabled"), listOf("adbEnabled"), 50))

        eventually("the process is ended") { ShadowProcess.wasKilled(Process.myPid()) }
        val events = mutableSetOf<String>()
        // The two reports may arrive in either order, so each check takes at most one request and
        // the events are compared as a set.
        eventually("both reports arrive") {
            receiver.requests.poll()?.let { events.add(JSONObject(it.body).getString("event")) }
            events == setOf("threatsDetected", "enforcedExit")
        }
    }

    @Test
    fun everyMessageSurvivesTheCodec() {
        // One message of each type. The ReporterConfigMessage holds a ByteArray, so the equality
        // check after decoding needs an equals that compares content.
        val messages = listOf(
            AndroidConfigMessage(listOf("hash"), listOf("store")),
            IosConfigMessage("TEAM", listOf("app.example")),
            RaspConfigMessage(listOf("root"), listOf("hook"), 1_000, AndroidConfigMessage(listOf("h"), emptyList()), IosConfigMessage("T", emptyList())),
            ThreatResultEntry("root", true),
            ScanResultMessage(listOf(ThreatResultEntry("root", true), ThreatResultEntry("vpn", false))),
            ReporterConfigMessage("http://127.0.0.1/r", mapOf("A" to "b"), "key", byteArrayOf(1, 2), 1, 2, 3, 4, listOf(5L, 6L), true, false, true, false, "u"),
            BreadcrumbMessage(7, "c", "l", "m", "{}"),
            CaptureErrorMessage("e", null, "s", null),
        )
        for (message in messages) {
            assertEquals(message, codec.decodeMessage(codec.encodeMessage(message)))
        }
    }

    @Test
    fun flutterApiTurnsErrorAndMissingRepliesIntoFailures() {
        val api = FlutterRaspFlutterApi(messenger)
        val results = mutableListOf<Result<Unit>>()
        // Goes to the handler installed in attach, which replies with an empty list, so the result
        // is a success.
        api.onThreatsDetected(listOf("root")) { results.add(it) }
        messenger.setMessageHandler("dev.flutter.pigeon.flutter_rasp.FlutterRaspFlutterApi.onThreatsDetected") { _, reply ->
            reply.reply(codec.encodeMessage(listOf("bad", "rejected", null)))
        }
        api.onThreatsDetected(listOf("root")) { results.add(it) }
        messenger.setMessageHandler("dev.flutter.pigeon.flutter_rasp.FlutterRaspFlutterApi.onThreatsDetected", null)
        // There is no handler now, so the send gets no reply and fails as channel-error.
        api.onThreatsDetected(listOf("root")) { results.add(it) }

        // The results are read straight away, which relies on each reply arriving synchronously.
        assertTrue(results[0].isSuccess)
        assertEquals("bad", (results[1].exceptionOrNull() as FlutterError).code)
        assertEquals("channel-error", (results[2].exceptionOrNull() as FlutterError).code)
    }
}
