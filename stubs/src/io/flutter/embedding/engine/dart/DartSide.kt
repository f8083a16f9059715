// Stand-in for the Dart side of the app: sends method calls to the app's channels and waits for the
// reply while [pump] runs the main looper, so replies posted to the main thread arrive.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference

class DartSide(private val messenger: DartExecutor.Messenger, private val pump: () -> Unit) {
    /** kind is "success", "error" or "notImplemented". */
    data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 20_000): Reply {
        val reply = AtomicReference<Reply?>()
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", errorDetails, errorCode, errorMessage))
            override fun notImplemented() = answer(Reply("notImplemented", null))
            private fun answer(r: Reply) {
                check(reply.compareAndSet(null, r)) { "$channel $method answered twice" }
            }
        })
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply.get() == null) {
            check(System.currentTimeMillis() < deadline) { "$channel $method: no reply in $timeoutMs ms" }
            pump()
        }
        return reply.get()!!
    }

    /** The calls the app made to Dart on [channel], oldest first. */
    fun received(channel: String): List<MethodCall> = messenger.callsToDart()[channel].orEmpty()

    /** The channels the app has called Dart on. */
    fun channels(): Set<String> = messenger.callsToDart().keys
}
