// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (Flutter's
// engine cannot be had here). No Dart runs: no handler is registered for any channel, so every
// message gets a null reply.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.List;

public class DartExecutor implements BinaryMessenger {

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        Log.d("DartExecutor", "No Dart runs here: entry point " + dartEntrypoint.functionName + " " + dartEntrypointArgs);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        if (callback != null) {
            callback.reply(null);
        }
    }

    public static class DartEntrypoint {
        public final String functionName;

        public DartEntrypoint(String functionName) {
            this.functionName = functionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
