// Stand-in for the Flutter engine's MessageCodec: the engine can't run here (see the README).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Turns channel messages into bytes and back. */
public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
