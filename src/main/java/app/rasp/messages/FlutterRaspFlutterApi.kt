/*
 * Sends a list of threat names over a message channel and reports the reply to a callback. Each
 * call builds its channel name from a fixed base plus an optional suffix and uses the shared
 * lazily built codec. A reply list with more than one entry is read as an error, a shorter list as
 * success, and any other reply as a channel error.
 */
package app.rasp.messages

import com.lorrilia.flutter_rasp.FlutterError
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

class FlutterRaspFlutterApi(val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by FlutterRaspFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      PigeonCodec()
    }
  }
  fun onThreatsDetected(threatsArg: List<String?>, callback: (Result<Unit>) -> Unit) {
    // An empty suffix leaves the base name unchanged, while the suffix "main" appends ".main" to
    // the end.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.flutter_rasp.FlutterRaspFlutterApi.onThreatsDetected$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The threats are wrapped as the only argument of a one-element list.
    channel.send(listOf(threatsArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          // A reply of more than one entry is read as code at index 0, message at 1 and optional
          // details at 2.
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(ValueEquality.errorFrom(channelName)))
      }
    }
  }
}
