// Stand-in for the Flutter engine: its Dart executor (the messenger), plugin registry and renderer.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.renderer.FlutterRenderer

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    /**
     * Only removes the plugins, while Flutter's destroy also shuts down the Dart isolate and
     * releases the native engine.
     */
    fun destroy() = plugins.removeAll()
}
