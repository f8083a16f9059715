// Stand-in for the Flutter engine's renderer as a TextureRegistry: entries with distinct ids, backed
// by real SurfaceTexture objects; an image entry keeps the latest image pushed and closes the one
// it replaces, as the compositor would.
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture
import android.media.Image
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicLong

class FlutterRenderer : TextureRegistry {
    private val nextId = AtomicLong(1)

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId.getAndIncrement()
        val texture = SurfaceTexture(id.toInt())
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun id() = id
            override fun surfaceTexture() = texture
            override fun release() = texture.release()
            override fun setOnFrameConsumedListener(listener: TextureRegistry.OnFrameConsumedListener?) {
                // Fires when a frame becomes available, not, as in Flutter, after the engine has
                // consumed it.
                texture.setOnFrameAvailableListener { listener?.onFrameConsumed() }
            }
        }
    }

    override fun createImageTexture(): TextureRegistry.ImageTextureEntry {
        val id = nextId.getAndIncrement()
        return object : TextureRegistry.ImageTextureEntry {
            private var latest: Image? = null
            override fun id() = id
            override fun pushImage(image: Image?) {
                latest?.close()
                latest = image
            }
            override fun release() = pushImage(null)
        }
    }
}
