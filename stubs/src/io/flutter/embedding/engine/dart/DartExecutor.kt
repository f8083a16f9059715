// Stand-in for the Flutter engine's DartExecutor: its messenger joins the app's channels and the
// Dart side (DartSide), and records every call the app makes to Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    val binaryMessenger = Messenger()

    class Messenger : BinaryMessenger {
        private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
        private val toDart = LinkedHashMap<String, MutableList<MethodCall>>()

        override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun invokeOnDart(channel: String, call: MethodCall) {
            synchronized(toDart) { toDart.getOrPut(channel) { mutableListOf() }.add(call) }
        }

        /**
         * Delivers a Dart call to the app's handler; with none, the reply is notImplemented. As in
         * Flutter, an exception the handler throws comes back as an error reply.
         */
        fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
            val handler = handlers[channel] ?: return result.notImplemented()
            try {
                handler.onMethodCall(call, result)
            } catch (e: RuntimeException) {
                result.error("error", e.message, e.stackTraceToString())
            }
        }

        fun callsToDart(): Map<String, List<MethodCall>> = synchronized(toDart) { toDart.mapValues { it.value.toList() } }
    }
}
