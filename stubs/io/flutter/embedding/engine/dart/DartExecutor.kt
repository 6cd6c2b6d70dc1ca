// Stand-in for the Flutter engine's DartExecutor: it keeps each channel's handler and lets the host
// send a method call on a channel name, as the Dart side would.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Handlers are kept by channel name, whereas the real DartExecutor registers binary message
     * handlers.
     */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
