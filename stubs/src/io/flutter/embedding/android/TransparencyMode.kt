// Stand-in for the Flutter engine's io.flutter.embedding.android.TransparencyMode.
package io.flutter.embedding.android

enum class TransparencyMode { opaque, transparent }
