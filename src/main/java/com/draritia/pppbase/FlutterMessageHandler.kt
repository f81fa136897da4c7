package com.draritia.pppbase

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Calls methods on the Dart side over one MethodChannel. The callback gets the result, or null
 * when the call ends in an error or nothing on the Dart side implements the method.
 */
class FlutterMessageHandler(channelName: String, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, channelName)

    fun sendMessage(method: String, arguments: Any?, callback: (Any?) -> Unit) {
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                callback(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                callback(null)
            }

            override fun notImplemented() {
                callback(null)
            }
        })
    }
}
