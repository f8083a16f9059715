// Stand-in for media_kit's MediaKitAndroidHelper, the renderer side's helper that turns an object
// (a Surface) into a number for native code: a distinct non-zero handle per object handed in, and
// the object is kept alive while the handle stands, as a JNI global reference would keep it.
package com.alexmercerind.mediakitandroidhelper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object MediaKitAndroidHelper {
    private val next = AtomicLong(0x1000)
    private val held = ConcurrentHashMap<Long, Any>()

    @JvmStatic
    fun newGlobalObjectRef(obj: Any): Long = next.getAndIncrement().also { held[it] = obj }
}
