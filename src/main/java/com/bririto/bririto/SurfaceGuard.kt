package com.bririto.bririto

import android.util.Log

/**
 * JNI shim over the `libbririto_surface_guard.so` native library.
 *
 * This object only forwards surface grants and the `surfaceDestroyed` request to it and
 * decodes the result.
 *
 * Layer discriminators: `LAYER_VIDEO = 0`, `LAYER_OSD = 1`.
 */
object SurfaceGuard {
    const val LAYER_VIDEO = 0
    const val LAYER_OSD = 1

    /**
     * Loaded once, on first use of this object; any Throwable, such as UnsatisfiedLinkError, makes
     * every later call a no-op or "unavailable".
     */
    private val loaded: Boolean = try {
        System.loadLibrary("bririto_surface_guard"); true
    } catch (e: Throwable) {
        Log.w("SurfaceGuard", "native library not loaded: $e"); false
    }

    /** Reports a newly granted surface to the native guard; does nothing when the library
     *  isn't loaded. */
    fun surfaceGranted(layer: Int, gen: Int, ref: Long) {
        if (loaded) nativeSurfaceGranted(layer, gen, ref)
    }

    /**
     * Tells the native guard that the surface for [layer] is being destroyed. Returns a map:
     * `layer` (Int), `outcome` (String: "notArmed" | "stale" | "released" | "timeout" | "busy" |
     * "unavailable", or "unknown(n)" for an unlisted code), `gen` (Int), `waitedUs` (Long).
     */
    fun surfaceDestroyed(layer: Int): Map<String, Any> {
        if (!loaded) return mapOf("layer" to layer, "outcome" to "unavailable", "gen" to -1, "waitedUs" to 0L)
        val packed = nativeSurfaceDestroyed(layer)
        // The code indexes OUTCOMES; codes 6 and above give "unknown(n)".
        val code = (packed and 0xFFL).toInt()
        val outcome = OUTCOMES.getOrNull(code) ?: "unknown($code)"
        // The 24-bit gen field uses 0xFFFFFF for "no generation", reported as -1.
        val gen = ((packed shr 8) and 0xFFFFFFL).toInt().let { if (it == 0xFFFFFF) -1 else it }
        // ushr keeps the top 32 bits unsigned, so waitedUs stays non-negative, up to 4294967295.
        val waited = packed ushr 32
        return mapOf("layer" to layer, "outcome" to outcome, "gen" to gen, "waitedUs" to waited)
    }

    @JvmStatic private external fun nativeSurfaceGranted(layer: Int, gen: Int, ref: Long)

    /** Returns packed: bits 0-7 outcome, bits 8-31 gen, bits 32-63 waitedUs. */
    @JvmStatic private external fun nativeSurfaceDestroyed(layer: Int): Long

    /**
     * Each array position is the native outcome code, so the entries must not be reordered.
     */
    private val OUTCOMES = arrayOf("notArmed", "stale", "released", "timeout", "busy", "unavailable")
}
