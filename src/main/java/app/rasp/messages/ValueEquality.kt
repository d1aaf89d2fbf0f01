/*
 * Compares and hashes message field values by their content rather than by identity. Primitive
 * arrays compare by their elements, object arrays and lists compare element by element, and maps
 * compare key by key; every level recurses. deepHash walks the same shapes, and errorFrom builds
 * the error for a channel that gives no reply.
 */
package app.rasp.messages

import com.lorrilia.flutter_rasp.FlutterError

/** Content equality and hashing for message fields, and the error of an unreachable channel. */
object ValueEquality {
    fun deepEquals(a: Any?, b: Any?): Boolean {
        if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
        if (a is IntArray && b is IntArray) return a.contentEquals(b)
        if (a is LongArray && b is LongArray) return a.contentEquals(b)
        if (a is DoubleArray && b is DoubleArray) return a.contentEquals(b)
        if (a is Array<*> && b is Array<*>) {
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is List<*> && b is List<*>) {
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is Map<*, *> && b is Map<*, *>) {
            // Equal sizes plus every key of a found in b means the key sets match. containsKey
            // tells a null value apart from a missing key.
            return a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
        }
        // Mixed kinds, such as an Array against a List with the same elements, fall through to ==
        // here.
        return a == b
    }

    /**
     * Arrays and lists fold as 31·acc + element hash, so [1, 2] gives (31·1 + 1)·31 + 2 = 994.
     */
    fun deepHash(value: Any?): Int = when (value) {
        is ByteArray -> value.contentHashCode()
        is IntArray -> value.contentHashCode()
        is LongArray -> value.contentHashCode()
        is DoubleArray -> value.contentHashCode()
        is Array<*> -> value.fold(1) { acc, item -> 31 * acc + deepHash(item) }
        is List<*> -> value.fold(1) { acc, item -> 31 * acc + deepHash(item) }
        // Entry hashes are summed, so the order of a map's entries does not matter.
        is Map<*, *> -> value.entries.sumOf { (k, v) -> deepHash(k) xor deepHash(v) }
        else -> value?.hashCode() ?: 0
    }

    /**
     * FlutterRaspPluginTest expects this channel-error code when an onThreatsDetected send finds
     * no handler on the Dart side.
     */
    fun errorFrom(channelName: String): FlutterError =
        FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}
