// Stand-in for Flutter's BinaryMessenger (Flutter's Android embedding is served by no registry
// here): it routes method calls by channel name, unencoded, between the app and the Dart side.
package io.flutter.plugin.common

/**
 * A class here, while Flutter's BinaryMessenger is an interface.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the Dart side listens with: it gets each invokeMethod as (channel, call). */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** A call from the Dart side; a handler that throws answers an error, as in Flutter. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
