// Stand-in for Flutter's MethodChannel (Flutter's Android embedding is served by no registry here).
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setMethodCallHandler(name, handler)
    }

    /**
     * Delivers at once; Flutter's sends to the Dart side asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListener?.invoke(name, MethodCall(method, arguments))
    }
}
