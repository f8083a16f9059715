// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger. Messages stay decoded:
// the stand-in routes MethodCall objects between the app's channels and the Dart side.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Registers (or, with null, removes) the app's handler for [channel]. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from the app to Dart on [channel]. */
    fun invokeOnDart(channel: String, call: MethodCall)
}
