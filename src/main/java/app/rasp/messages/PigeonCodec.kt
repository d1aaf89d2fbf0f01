/*
 * Extends Flutter's standard message codec with the eight message types of the plugin's channels.
 * Each type is tagged by a byte from 129 to 136 and carried as a list of its fields. Reading and
 * writing are mirror images, so a new type needs the same byte in both when blocks. Any other
 * value is handled by the standard encoding.
 */
package app.rasp.messages

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Writes each message as its own type byte followed by its toList(); the rest is standard. */
class PigeonCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        // A lambda, so the field list is read from the buffer only for the custom tags, and the
        // standard path for other tags is left to read its own bytes.
        val fields = { readValue(buffer) as List<Any?> }
        // Type bytes arrive signed: 129 reads as -127, and masking with 0xff turns it back into
        // 129.
        return when (type.toInt() and 0xff) {
            129 -> AndroidConfigMessage.fromList(fields())
            130 -> IosConfigMessage.fromList(fields())
            131 -> RaspConfigMessage.fromList(fields())
            132 -> ThreatResultEntry.decode(fields())
            133 -> ScanResultMessage.decode(fields())
            134 -> ReporterConfigMessage.decode(fields())
            135 -> BreadcrumbMessage.fromList(fields())
            136 -> CaptureErrorMessage.fromList(fields())
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        val (type, fields) = when (value) {
            is AndroidConfigMessage -> 129 to value.toList()
            is IosConfigMessage -> 130 to value.toList()
            is RaspConfigMessage -> 131 to value.toList()
            is ThreatResultEntry -> 132 to value.toList()
            is ScanResultMessage -> 133 to value.toList()
            is ReporterConfigMessage -> 134 to value.toList()
            is BreadcrumbMessage -> 135 to value.toList()
            is CaptureErrorMessage -> 136 to value.toList()
            else -> return super.writeValue(stream, value)
        }
        stream.write(type)
        // The field list goes through the standard list encoding, and any message nested in it
        // recurses back into this method with its own tag.
        writeValue(stream, fields)
    }
}
