/*
 * Drives FlutterRaspPlugin end to end, playing both the Flutter engine and Dart. Host calls go in
 * as encoded argument lists through a DartMessenger, and the plugin's onThreatsDetected calls come
 * back out to the handler registered below. The run starts the reporter before anything that
 * reports, configures monitoring, scans and lets one monitoring round fire. It then disposes the
 * reporter and detaches, which also stops the monitor.
 */
package com.lorrilia.flutter_rasp.example

import android.os.Looper
import app.rasp.messages.BreadcrumbMessage
import app.rasp.messages.CaptureErrorMessage
import app.rasp.messages.FlutterRaspFlutterApi
import app.rasp.messages.RaspConfigMessage
import app.rasp.messages.ReporterConfigMessage
import com.lorrilia.flutter_rasp.FlutterRaspPlugin
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the engine's and Dart's part for the plugin, under Robolectric:
 *
 *     mvn -B test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false \
 *         -Drasp.endpoint=<your report receiver> [-Drasp.exitThreats=hook,debug]
 */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    @Test
    fun run() {
        val endpoint = requireNotNull(System.getProperty("rasp.endpoint")) { "set -Drasp.endpoint to your report receiver" }
        // Blank entries are dropped, so "hook,,debug" gives [hook, debug] and an unset property
        // gives an empty list, in which case no threat ends the process.
        val exitThreats = System.getProperty("rasp.exitThreats", "").split(",").filter { it.isNotBlank() }
        Security.addProvider(AndroidKeyStoreProvider())

        val codec = FlutterRaspFlutterApi.codec
        val messenger = DartMessenger()
        messenger.setMessageHandler("dev.flutter.pigeon.flutter_rasp.FlutterRaspFlutterApi.onThreatsDetected") { message, reply ->
            println("onThreatsDetected: ${codec.decodeMessage(message)}")
            reply.reply(codec.encodeMessage(listOf<Any?>()))
        }
        // A call without arguments sends null, as Dart does, and the plugin reads that as an empty
        // list. Each reply prints as [result] or as [code, message, details].
        fun call(name: String, vararg args: Any?) =
            messenger.send("dev.flutter.pigeon.flutter_rasp.FlutterRaspHostApi.$name", codec.encodeMessage(args.toList().ifEmpty { null })) {
                println("$name -> ${codec.decodeMessage(it)}")
            }

        val plugin = FlutterRaspPlugin()
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        plugin.onAttachedToEngine(binding)
        // In order: 3 s exit deadline, 5 s HTTP timeout, 50 breadcrumbs, 50 pending reports, one
        // retry after 1 s, all four capture flags on, and no user id.
        call("initReporter", ReporterConfigMessage(endpoint, emptyMap(), null, null, 3_000, 5_000, 50, 50, listOf(1_000L), true, true, true, true, null))
        call("addBreadcrumb", BreadcrumbMessage(System.currentTimeMillis(), "example", "info", "started", """{"step":1}"""))
        // With 1 000 ms monitoring, the first round runs about 1 s after this call, which is
        // inside the 1.5 s sleep below.
        call("configure", RaspConfigMessage(emptyList(), exitThreats, 1_000))
        call("scan")
        call("captureError", CaptureErrorMessage("flutterError", "example error", "at main()", "example"))

        // One monitoring round, with its onThreatsDetected delivered on the main thread.
        Thread.sleep(1_500)
        // Runs the onThreatsDetected call that the monitor thread posted, which stays queued until
        // the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        call("disposeReporter")
        plugin.onDetachedFromEngine(binding)
    }
}
