// Stand-in for the Flutter engine's BinaryMessenger: the engine can't run here (see the README).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Carries encoded messages between the two sides of named channels. */
public interface BinaryMessenger {
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
