package com.bririto.bririto

import android.os.StatFs
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Reports how much room is left on the volume holding a given path, via `StatFs`.
 *
 * `StatFs` is `statvfs` underneath, so the path must exist.
 */
class StorageInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; the channel field keeps its last value.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "availableBytes" -> {
                // Only absolute paths are accepted; a null or relative path is refused.
                val path = call.argument<String>("path")
                // An empty string fails the same check as null.
                if (path.isNullOrEmpty() || !path.startsWith("/")) {
                    result.error("bad_args", "availableBytes needs an absolute path", null)
                    return
                }
                try {
                    // StatFs throws IllegalArgumentException when statvfs fails, such as for a
                    // missing path; availableBytes counts bytes usable by apps, not blocks
                    // reserved for root.
                    result.success(StatFs(path).availableBytes)
                } catch (e: Exception) {
                    // Only the exception type is reported.
                    result.error("failed", e.javaClass.simpleName, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "com.bririto.app/storage"
    }
}
