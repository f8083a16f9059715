package com.bririto.bririto

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicLong

/**
 * The OSD texture source — which carrier backs the external OSD frames.
 *
 * Two carriers, one contract (a fixed-size `Surface` the Flutter `Texture` composites): the
 * direct `Surface` on `SurfaceTextureEntry`, or a process-owned `ImageReader` pushing into an
 * `ImageTextureEntry` (API 29+). The requested carrier degrades to `surface_texture` where
 * `image_reader` isn't available.
 *
 * Every grant increases a generation counter that is reported with the surface.
 */
class OsdTextureHost(
    private val registry: TextureRegistry,
    private val newGlobalRef: (Any) -> Long,
) {
    companion object {
        private const val TAG = "OsdTextureHost"
        private const val MAX_IMAGES = 4

        const val SURFACE_TEXTURE = "surface_texture"
        const val IMAGE_READER = "image_reader"

        /**
         * The carrier actually granted: [requested] if it is [IMAGE_READER] and [sdkInt] is at
         * least 29, otherwise [SURFACE_TEXTURE].
         */
        fun effectiveBackend(requested: String, sdkInt: Int): String =
            if (requested == IMAGE_READER && sdkInt >= Build.VERSION_CODES.Q) IMAGE_READER else SURFACE_TEXTURE

        /** A newly created entry is primed; otherwise the previous primed state carries over. */
        fun primedAfterAttach(created: Boolean, wasPrimed: Boolean, prime: () -> Boolean): Boolean =
            if (created) prime() else wasPrimed

        /**
         * The consumer-sampling readout: the backend in use, its frame count and whether the
         * SurfaceTexture buffer was primed.
         */
        fun samplingFields(backend: String, primed: Boolean, consumed: Long, pushed: Long): Map<String, Any?> = mapOf(
            "osdTexBackend" to backend,
            // The ImageReader backend reports its pushed count in place of consumption.
            "osdTexConsumed" to if (backend == IMAGE_READER) pushed else consumed,
            // Priming only applies to the SurfaceTexture backend.
            "osdTexPrimed" to (backend == SURFACE_TEXTURE && primed),
        )

        /** Developer tools are allowed in debuggable builds and in `.dev` packages. */
        fun devToolsAllowed(packageName: String, debuggable: Boolean): Boolean =
            debuggable || packageName.endsWith(".dev")

        /**
         * Reads this process's memory summary on a background thread and answers on the main
         * thread. Stats that can't be read are -1; a failed read answers an empty map.
         */
        fun memorySnapshot(result: MethodChannel.Result) {
            // The handler is bound to the main looper, so the reply below is posted back to the
            // main thread whichever thread calls this.
            val handler = Handler(Looper.getMainLooper())
            Thread {
                val snapshot: Map<String, Any?> = try {
                    val info = Debug.MemoryInfo()
                    Debug.getMemoryInfo(info)
                    // A key missing from the stats gives null, and a non-numeric value fails
                    // toIntOrNull; both are reported as -1.
                    fun stat(key: String): Int = info.getMemoryStat(key)?.toIntOrNull() ?: -1
                    mapOf(
                        "totalPssKb" to info.totalPss,
                        "graphicsKb" to stat("summary.graphics"),
                        "nativeHeapKb" to stat("summary.native-heap"),
                        "javaHeapKb" to stat("summary.java-heap"),
                        "codeKb" to stat("summary.code"),
                        "privateOtherKb" to stat("summary.private-other"),
                    )
                } catch (e: Throwable) {
                    // Throwable is caught, so even an Error on the worker thread still produces a
                    // reply instead of leaving the call unanswered.
                    emptyMap()
                }
                handler.post { result.success(snapshot) }
            }.start()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var surfaceTextureEntry: TextureRegistry.SurfaceTextureEntry? = null
    private var surfaceTextureSurface: Surface? = null

    private var imageTextureEntry: TextureRegistry.ImageTextureEntry? = null
    private var imageReader: ImageReader? = null
    /** The previous ImageReader, retired but kept open until the next resize replaces it. */
    private var retiredReader: ImageReader? = null

    private var backend: String = ""
    private var generation: Int = 0
    private var granted: String = ""
    /** Whether the current SurfaceTexture buffer was cleared when its entry was created. */
    private var primed: Boolean = false

    /** Count of the SurfaceTexture entry's frame-consumed callbacks. Reported as a raw
     *  increment, not a rate. */
    private val consumed = AtomicLong(0)
    /** Count of images the ImageReader backend pushed into its texture. */
    private val pushed = AtomicLong(0)

    /** Surfaces whose entry was released by [breakForTest]. Held, not released. */
    private val brokenSurfaces = mutableListOf<Surface>()

    /**
     * (Re)acquire the OSD surface at [width]×[height] on the effective carrier for
     * [requestedBackend] and bump the generation. On any failure the map carries `surface` 0.
     *
     * After [breakForTest] the SurfaceTexture carrier creates a fresh entry and surface.
     */
    fun attach(width: Int, height: Int, requestedBackend: String): Map<String, Any?> {
        // Non-positive sizes return before any entry is created or the generation moves.
        if (width <= 0 || height <= 0) return mapOf("surface" to 0L)
        return runCatching {
            val carrier = effectiveBackend(requestedBackend, Build.VERSION.SDK_INT)
            // Repeats the SDK check so the API 29 ImageReader path is only entered on 29 and up;
            // effectiveBackend already gives SURFACE_TEXTURE below that.
            if (carrier == IMAGE_READER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                attachImageReader(width, height)
            } else {
                attachSurfaceTexture(width, height)
            }
        }.getOrElse { e ->
            Log.w(TAG, "attach ${width}x$height ($requestedBackend) failed: $e")
            mapOf("surface" to 0L)
        }
    }

    private fun attachSurfaceTexture(width: Int, height: Int): Map<String, Any?> {
        // Read before the elvis below, which fills the field when it creates an entry.
        val createdEntry = surfaceTextureEntry == null
        val entry = surfaceTextureEntry ?: registry.createSurfaceTexture().also { created ->
            created.setOnFrameConsumedListener { consumed.incrementAndGet() }
            surfaceTextureEntry = created
            surfaceTextureSurface = Surface(created.surfaceTexture())
        }
        // This also runs on reused entries, so a resize changes the existing SurfaceTexture's
        // buffer size without making a new entry.
        entry.surfaceTexture().setDefaultBufferSize(width, height)
        val dartSurface = surfaceTextureSurface ?: return mapOf("surface" to 0L)
        // A newly created SurfaceTexture is cleared before it is granted.
        primed = primedAfterAttach(createdEntry, primed) { prime(dartSurface) }
        return grant(SURFACE_TEXTURE, dartSurface, entry.id(), width, height)
    }

    /** Overwrite the whole OSD buffer once, so the first frame is known-transparent rather than
     *  whatever the buffer held. Returns whether it succeeded. */
    private fun prime(dartSurface: Surface): Boolean = runCatching {
        val canvas = dartSurface.lockCanvas(null)
        // CLEAR zeroes every pixel including alpha; TRANSPARENT drawn in the default SRC_OVER mode
        // would leave the old contents unchanged.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        dartSurface.unlockCanvasAndPost(canvas)
    }.onFailure { e -> Log.w(TAG, "priming the OSD texture failed: $e") }.isSuccess

    private fun attachImageReader(width: Int, height: Int): Map<String, Any?> {
        // One image entry is kept for the host's lifetime; only the reader behind it is swapped on
        // resize.
        val entry = imageTextureEntry ?: registry.createImageTexture().also { imageTextureEntry = it }
        val reader = imageReader
        // A same-size attach reuses the current reader and hands out its surface again.
        val res = if (reader == null || reader.width != width || reader.height != height) {
            // Close the reader retired last time and keep the current one open as the retired one.
            retiredReader?.close()
            // At most two readers are open at once: the current one and the one it replaced.
            retiredReader = reader
            // At most MAX_IMAGES (4) images can be acquired at once; the CPU write usage lets
            // lockCanvas draw into the surface, as probe does.
            ImageReader.newInstance(
                width, height,
                PixelFormat.RGBA_8888, MAX_IMAGES,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or
                    HardwareBuffer.USAGE_CPU_WRITE_OFTEN,
            ).also { created ->
                created.setOnImageAvailableListener({ r ->
                    var img: Image? = null
                    // acquireLatestImage skips to the newest queued image; a failure, such as all
                    // images already being acquired, drops this callback's frame.
                    try { img = r.acquireLatestImage() } catch (_: Throwable) {}
                    // The image is handed to the entry and is not closed here.
                    if (img != null) { pushed.incrementAndGet(); entry.pushImage(img) }
                }, mainHandler)
                imageReader = created
            }
        } else reader
        return grant(IMAGE_READER, res.surface, entry.id(), width, height)
    }

    private fun grant(
        backend: String, surface: Surface, textureId: Long, width: Int, height: Int,
    ): Map<String, Any?> {
        this.backend = backend
        this.granted = "${width}x$height"
        // State and generation advance before the ref is made, so a failed ref still uses up a
        // generation number.
        generation++
        val ref = newGlobalRef(surface)
        // A 0 from newGlobalRef means no reference; only `surface` 0 is returned.
        if (ref == 0L) return mapOf("surface" to 0L)
        return mapOf(
            "surface" to ref, "textureId" to textureId,
            "granted" to granted, "gen" to generation, "backend" to backend,
        )
    }

    /** Debug probe: clears the current OSD surface, draws two marks into it and reports the
     *  buffer size. */
    fun probe(): Map<String, Any?> {
        // Uses the surface of the last granted carrier; before any grant, backend matches neither
        // carrier and the SurfaceTexture surface is null.
        val s = (if (backend == IMAGE_READER) imageReader?.surface else surfaceTextureSurface)
            ?: return mapOf("ok" to false, "why" to "no B′ surface yet")
        return runCatching {
            val canvas = s.lockCanvas(null)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val paint = Paint()
            val wh = "${canvas.width}x${canvas.height}"
            val cw = canvas.width.toFloat()
            val ch = canvas.height.toFloat()
            paint.color = Color.argb(220, 255, 0, 255)  // magenta — top-left
            // For a 1000×800 buffer this covers x 50–200, y 40–200; the cyan mark below covers x
            // 800–950, y 600–760.
            canvas.drawRect(cw * 0.05f, ch * 0.05f, cw * 0.2f, ch * 0.25f, paint)
            paint.color = Color.argb(220, 0, 255, 255)  // cyan — bottom-right
            canvas.drawRect(cw * 0.8f, ch * 0.75f, cw * 0.95f, ch * 0.95f, paint)
            s.unlockCanvasAndPost(canvas)
            mapOf("ok" to true, "buffer" to wh)
        }.getOrElse { e -> mapOf("ok" to false, "why" to e.toString()) }
    }

    /** Release the live SurfaceTexture entry for testing. Its surface is kept in
     *  [brokenSurfaces], and the next attach builds a fresh pair under a new generation. */
    fun breakForTest(): Map<String, Any?> {
        val entry = surfaceTextureEntry
            ?: return mapOf("ok" to false, "why" to "no B′ texture yet")
        return runCatching {
            // If release throws, the fields below stay set and the entry remains the current one.
            entry.release()
            surfaceTextureSurface?.let { brokenSurfaces.add(it) }
            surfaceTextureEntry = null
            surfaceTextureSurface = null
            mapOf("ok" to true)
        }.getOrElse { e -> mapOf("ok" to false, "why" to e.toString()) }
    }

    fun state(): Map<String, Any?> = mapOf(
        "osdTexGranted" to granted,
        "osdTexGeneration" to generation,
    ) + samplingFields(backend, primed, consumed.get(), pushed.get())
}
