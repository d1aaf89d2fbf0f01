/*
 * Connects Dart's host calls to the threat detectors and the reporter, and calls back into Dart
 * when background monitoring finds threats. onAttachedToEngine must run first: it sets the
 * lateinit context and flutterApi and registers one handler per hostCalls entry, and handle wraps
 * each result or failure. configure starts a single-thread monitor whose rounds tell Dart, report
 * the threats and end the process on an exit threat. Host calls write the volatile fields, and the
 * monitor thread and the uncaught-exception hook read them.
 */
package com.lorrilia.flutter_rasp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import app.rasp.messages.BreadcrumbMessage
import app.rasp.messages.CaptureErrorMessage
import app.rasp.messages.FlutterRaspFlutterApi
import app.rasp.messages.RaspConfigMessage
import app.rasp.messages.ReporterConfigMessage
import app.rasp.messages.ScanResultMessage
import app.rasp.messages.ThreatResultEntry
import com.lorrilia.flutter_rasp_core.DetectorRegistry
import com.lorrilia.flutter_rasp_core.reporter.Reporter
import com.lorrilia.flutter_rasp_core.reporter.ReporterConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** The class the Flutter engine attaches: joins Dart's host calls to the detectors and the reporter. */
class FlutterRaspPlugin : FlutterPlugin {
    private lateinit var context: Context
    private lateinit var flutterApi: FlutterRaspFlutterApi
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The running monitor, or null when monitoring is off or the plugin is detached. configure
     * replaces it.
     */
    private var monitor: ScheduledExecutorService? = null

    @Volatile
    private var enabledThreats: List<String>? = null

    /**
     * captureError and the uncaught-exception hook read this on every use. While it is null,
     * errors are dropped.
     */
    @Volatile
    private var reporterConfig: ReporterConfig? = null

    /**
     * Kept so that an initReporter coming after configure can give the new reporter the policy
     * that was configured earlier.
     */
    @Volatile
    private var exitThreats: List<String> = emptyList()

    /**
     * Makes sure the default uncaught-exception handler is wrapped at most once per plugin
     * instance, however often initReporter runs.
     */
    @Volatile
    private var platformErrorsHooked = false

    /** Dart's host calls, each answering its arguments list. */
    private val hostCalls: Map<String, (List<Any?>) -> Any?> = mapOf(
        "configure" to { args -> configure(args[0] as RaspConfigMessage) },
        "scan" to { _ ->
            ScanResultMessage(DetectorRegistry.detectAll(context, enabledThreats).map { (name, detected) -> ThreatResultEntry(name, detected) })
        },
        "initReporter" to { args -> initReporter(args[0] as ReporterConfigMessage) },
        "addBreadcrumb" to { args ->
            val crumb = args[0] as BreadcrumbMessage
            // Blank data becomes an empty map. Otherwise {"route":{"name":"home"},"etag":null}
            // becomes route → {name → home}, etag → null. JSON that is not an object throws, and
            // handle answers that as an error.
            val data = if (crumb.dataJson.isBlank()) emptyMap() else fromJson(JSONObject(crumb.dataJson)) as Map<String, Any>
            // Without a reporter the breadcrumb is dropped, and the call still answers [null].
            Reporter.get()?.addBreadcrumb(crumb.category, crumb.level, crumb.message, data, crumb.timestampMs)
        },
        "captureError" to { args ->
            val error = args[0] as CaptureErrorMessage
            if (reporterConfig?.captureFlutterErrors == true) {
                Reporter.get()?.captureException(error.event, error.message, error.stackTrace, error.library)
            }
        },
        "setUserId" to { args -> Reporter.get()?.setUserId(args[0] as String?) },
        "flushPending" to { _ -> Reporter.get()?.flushPending() },
        "disposeReporter" to { _ -> Reporter.dispose() },
    )

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        flutterApi = FlutterRaspFlutterApi(binding.binaryMessenger)
        for ((call, body) in hostCalls) {
            handle(binding.binaryMessenger, call, body)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        for (call in hostCalls.keys) {
            // With the handlers removed, later host calls get no answer. A new channel object
            // reaches the same handler slot because the slot is keyed by channel name.
            channel(binding.binaryMessenger, call).setMessageHandler(null)
        }
        monitor?.shutdownNow()
        monitor = null
    }

    private fun configure(config: RaspConfigMessage) {
        config.androidConfig?.let { DetectorRegistry.configure(it.signingCertHashes, it.supportedStores) }
        exitThreats = config.exitThreats
        // Updates a reporter that already exists. A reporter created later takes the policy from
        // exitThreats in initReporter.
        Reporter.get()?.setActivePolicy(config.exitThreats)
        enabledThreats = config.enabledThreats
        // The old monitor stops before the new one is built, so at most one monitor runs at a
        // time.
        monitor?.shutdownNow()
        monitor = null
        // An interval of 0 or less turns monitoring off. With 50 ms, the first round runs 50 ms
        // after this call, and each later round runs 50 ms after the previous one ends.
        if (config.monitoringIntervalMs > 0) {
            monitor = Executors.newSingleThreadScheduledExecutor().apply {
                scheduleWithFixedDelay(
                    { monitoringRound(config) },
                    config.monitoringIntervalMs, config.monitoringIntervalMs, TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    /**
     * Uses the config captured when configure ran, not the fields above.
     */
    private fun monitoringRound(config: RaspConfigMessage) {
        try {
            val threats = DetectorRegistry.detectThreats(context, config.enabledThreats)
            if (threats.isEmpty()) return
            // Calls into Dart are made from the main thread, so the monitor thread only posts the
            // call, and the reply is ignored.
            mainThread.post { flutterApi.onThreatsDetected(threats) {} }
            Reporter.get()?.reportThreatDetected(threats)
            // Only threats that were both detected and listed for exit end the process. For
            // example, detected [adbEnabled, vpn] with exit list [vpn] gives [vpn].
            val exitThreats = threats.filter { it in config.exitThreats }
            if (exitThreats.isNotEmpty()) {
                // The enforced exit: its report goes out (or stays queued) before the process ends.
                Reporter.get()?.reportExitThreat(exitThreats)
                Process.killProcess(Process.myPid())
            }
        } catch (e: Exception) {
            // Catching here keeps the schedule alive, because an exception that escapes a
            // scheduleWithFixedDelay task cancels every later round.
            Log.w(TAG, "monitoring round failed: ${e.message}")
        }
    }

    private fun initReporter(message: ReporterConfigMessage) {
        // Long values from Dart are narrowed with toInt(), so values beyond the Int range wrap.
        val config = ReporterConfig(
            message.endpoint, message.headers, message.hmacKey, message.pinnedCertPem,
            message.exitTimeoutMs, message.httpTimeoutMs.toInt(), message.maxBreadcrumbs.toInt(),
            message.maxPendingReports.toInt(), message.retryBackoffsMs, message.captureFlutterErrors,
            message.capturePlatformErrors, message.captureExitThreats, message.captureDetectedThreats,
            message.userId,
        )
        reporterConfig = config
        // The policy stored by an earlier configure is applied at once, so the first report
        // already carries it.
        Reporter.init(context, config).setActivePolicy(exitThreats)
        if (config.capturePlatformErrors && !platformErrorsHooked) {
            platformErrorsHooked = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // The hook reads reporterConfig for each error. A later init with
            // capturePlatformErrors off therefore stops reporting without unhooking, and every
            // error is still passed on to the previous handler.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                if (reporterConfig?.capturePlatformErrors == true) {
                    Reporter.get()?.captureException("platformError", error.message, Log.getStackTraceString(error), null)
                }
                previous?.uncaughtException(thread, error)
            }
        }
    }

    /** Answers a host call as `listOf(result)`, or `listOf(code, message, details)` when it fails. */
    private fun handle(messenger: BinaryMessenger, call: String, body: (List<Any?>) -> Any?) {
        channel(messenger, call).setMessageHandler { message, reply ->
            reply.reply(
                try {
                    // A null message, as sent for calls without arguments, becomes an empty list.
                    // A Unit result becomes null, so configure answers [null] while scan answers
                    // [ScanResultMessage].
                    listOf(body(message as List<Any?>? ?: emptyList()).takeUnless { it == Unit })
                } catch (e: FlutterError) {
                    listOf(e.code, e.message, e.details)
                } catch (e: Throwable) {
                    // Any other failure, such as a ClassCastException from wrong arguments,
                    // answers with its simple class name, its text and its stack trace.
                    listOf(e.javaClass.simpleName, e.toString(), Log.getStackTraceString(e))
                },
            )
        }
    }

    private fun channel(messenger: BinaryMessenger, call: String) =
        BasicMessageChannel(messenger, "dev.flutter.pigeon.flutter_rasp.FlutterRaspHostApi.$call", FlutterRaspFlutterApi.codec)

    /**
     * Converts org.json trees into plain maps and lists, with JSONObject.NULL becoming null.
     * Strings, numbers and booleans pass through unchanged.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private companion object {
        const val TAG = "FlutterRASP"
    }
}
