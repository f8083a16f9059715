package com.bririto.bririto.tls

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Channel surface. Everything that can fail for external reasons is funneled
 * into the map reply; the channel never receives an exception for these reasons.
 *
 * Threading:
 * - Collection runs on [executor], never on the UI thread.
 * - Its reply is posted back through [mainHandler].
 * - [reply] swallows the RuntimeException the channel throws for repeated or
 *   post-teardown replies.
 */
class TrustStorePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.bririto.app/truststore"
    }

    private lateinit var channel: MethodChannel
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One daemon thread runs collections one at a time and does not keep the process alive.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "bririto-truststore").apply { isDaemon = true }
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared before shutdown. Once the executor is shut down, a new execute
        // throws RejectedExecutionException.
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getTrustAnchors" -> try {
                executor.execute {
                    val map = TrustAnchorCollector.collectReply()
                    // The reply is made on the main thread, not on the worker.
                    mainHandler.post { reply(result, map) }
                }
            } catch (t: RejectedExecutionException) {
                // Executor rejected the task (already shut down): still
                // exactly one reply.
                reply(result, TrustAnchorCollector.failureReply(
                    listOf("executor:${t.javaClass.simpleName}")))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Every path of onMethodCall ends here, or in notImplemented, exactly once.
     */
    private fun reply(result: MethodChannel.Result, reply: Map<String, Any>) {
        try {
            result.success(reply)
        } catch (_: RuntimeException) {
            // A second reply or a post-teardown reply; ignored.
        }
    }
}
