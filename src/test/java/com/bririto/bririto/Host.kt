package com.bririto.bririto

import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import io.flutter.embedding.engine.dart.DartSide
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Launches MainActivity through the Flutter stand-in and gives its Dart side. */
class Host(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger) { pump() }

    fun call(channel: String, method: String, args: Any? = null) = dart.call(channel, method, args)

    /** The success value of a call, failing on any other reply. */
    @Suppress("UNCHECKED_CAST")
    fun <T> ok(channel: String, method: String, args: Any? = null): T {
        val r = call(channel, method, args)
        check(r.kind == "success") { "$channel $method: $r" }
        return r.value as T
    }

    companion object {
        /** Launches with a fresh device keystore, as the device provides it. */
        fun launch(): Host {
            AndroidKeyStoreStandIn.install()
            return Host(Robolectric.buildActivity(MainActivity::class.java).setup())
        }

        /** Runs what is due on the main looper, letting worker threads post their replies. */
        fun pump() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }
}
