// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCall: a decoded call from Dart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] when the arguments are a map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?

    override fun toString(): String = "$method $arguments"
}
