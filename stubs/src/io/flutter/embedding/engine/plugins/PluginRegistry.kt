// Stand-in for the Flutter engine's plugin registry: attaches each added plugin to the engine and,
// when it is ActivityAware, to the activity the engine is attached to (now or later).
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Keeps a second plugin of the same class, while Flutter's registry skips a plugin whose class
     * is already registered.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun get(type: Class<out FlutterPlugin>): FlutterPlugin? = plugins.firstOrNull { type.isInstance(it) }

    fun attachToActivity(activity: Activity) {
        val b = ActivityPluginBinding(activity).also { activityBinding = it }
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(b) }
    }

    fun detachFromActivity() {
        activityBinding ?: return
        activityBinding = null
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    fun removeAll() {
        detachFromActivity()
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
