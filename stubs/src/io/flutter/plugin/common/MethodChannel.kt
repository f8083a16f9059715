// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    /**
     * Unlike Flutter's, there is no overload taking a reply Result.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeOnDart(name, MethodCall(method, arguments))
}
