// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodChannel (Flutter's engine
// cannot be had here). It logs each call with android.util.Log.d("MethodChannel", ...) and sends
// it over the messenger. No Dart runs, so the reply is null, which comes back as notImplemented(),
// as from an engine where no Dart handler is registered for the channel.
package io.flutter.plugin.common;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        Log.d("MethodChannel", name + " " + method + " " + arguments);
        // No codec: nothing on the other side decodes the message, so only the method name goes out.
        ByteBuffer message = ByteBuffer.wrap(method.getBytes(StandardCharsets.UTF_8));
        messenger.send(name, message, reply -> {
            if (callback == null) {
                return;
            }
            if (reply == null) {
                callback.notImplemented();
            } else {
                // Not reached with the stand-in executor, which never replies with data.
                callback.success(reply);
            }
        });
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
