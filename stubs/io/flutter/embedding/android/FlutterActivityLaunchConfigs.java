// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivityLaunchConfigs
// (Flutter's engine cannot be had here): only the background modes.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {

    public enum BackgroundMode {
        opaque,
        transparent
    }
}
