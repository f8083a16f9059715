// Stand-in for the Dart side of the app: sends method calls to the app's channels and waits for the
// reply while [pump] runs the main looper, so replies posted to the main thread arrive.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference

class DartSide(private val messenger: DartExecutor.Messenger, private val pump: () -> Unit) {
    /** kind is "success", "error" or "notImplemented". */
    data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

    /** A call sent to the app whose reply may come later, as a Dart Future. */
    inner class Pending(private val label: String) {
        private val reply = AtomicReference<Reply?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", errorDetails, errorCode, errorMessage))
            override fun notImplemented() = answer(Reply("notImplemented", null))
            private fun answer(r: Reply) = check(reply.compareAndSet(null, r)) { "$label answered twice" }
        }

        /** The reply if it has come. */
        fun reply(): Reply? = reply.get()

        /** Runs the main looper until the reply comes. */
        fun await(timeoutMs: Long = 20_000): Reply {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (reply.get() == null) {
                check(System.currentTimeMillis() < deadline) { "$label: no reply in $timeoutMs ms" }
                pump()
            }
            return reply.get()!!
        }
    }

    fun send(channel: String, method: String, arguments: Any? = null): Pending =
        Pending("$channel $method").also { messenger.send(channel, MethodCall(method, arguments), it.result) }

    fun call(channel: String, method: String, arguments: Any? = null): Reply = send(channel, method, arguments).await()

    /** The calls the app made to Dart on [channel], oldest first. */
    fun received(channel: String): List<MethodCall> = messenger.callsToDart()[channel].orEmpty()

    /** The channels the app has called Dart on. */
    fun channels(): Set<String> = messenger.callsToDart().keys
}
