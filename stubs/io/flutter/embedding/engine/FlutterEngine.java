// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (Flutter's
// engine cannot be had here). It only holds a stand-in DartExecutor, in which no Dart runs.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
