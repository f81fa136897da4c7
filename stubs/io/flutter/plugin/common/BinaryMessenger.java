// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (Flutter's engine
// cannot be had here). Only the member this app's code reaches is declared.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends message on channel; callback gets the reply, null when nothing handles the channel. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
