// Stand-in for the Flutter engine's io.flutter.view.TextureRegistry.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.media.Image

/**
 * Lacks Flutter's registerSurfaceTexture, which wraps an existing SurfaceTexture.
 */
interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry
    fun createImageTexture(): ImageTextureEntry

    fun interface OnFrameConsumedListener {
        fun onFrameConsumed()
    }

    interface SurfaceTextureEntry {
        fun id(): Long
        fun surfaceTexture(): SurfaceTexture
        fun release()
        fun setOnFrameConsumedListener(listener: OnFrameConsumedListener?)
    }

    interface ImageTextureEntry {
        fun id(): Long
        fun pushImage(image: Image?)
        fun release()
    }
}
