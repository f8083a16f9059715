package com.bririto.bririto.audio

import android.app.Activity
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.ViewConfiguration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Arrays
import kotlin.math.roundToInt

/**
 * The OS media session behind the [CHANNEL] method channel.
 *
 * Adapter: the thin Android shim. The mapping decisions live in
 * [AudioSessionMapping]; this class owns the `android.media.session.*` objects,
 * audio focus and the output-removal watcher, and forwards commands and events
 * to Dart. OS access on the channel paths is wrapped so a failure is logged
 * instead of crashing.
 */
class AudioSessionPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var appContext: Context? = null
    private var activity: Activity? = null

    private var session: MediaSession? = null
    private var focusGate: AudioFocusGate? = null
    private var outputWatcher: OutputRemovalWatcher? = null
    private var router: MediaButtonRouter? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    // Latest payloads, kept so a partial `update` can re-push metadata (we must
    // re-supply the artwork when title/duration change but art doesn't) and so a
    // playstate push can be rebuilt in isolation.
    private var metadata: SessionMetadata = SessionMetadata.EMPTY
    private var actions: SessionActions = SessionActions.NONE
    private var transport: SessionTransport = SessionTransport.IDLE

    // Decode cache: only re-decode when the artwork bytes actually change.
    private var artworkBytes: ByteArray? = null
    private var artworkBitmap: Bitmap? = null

    private val callback = object : MediaSession.Callback() {
        override fun onPlay() = sendCommand("play")
        override fun onPause() = sendCommand("pause")
        override fun onStop() = sendCommand("stop")
        override fun onSkipToNext() = sendCommand("next")
        override fun onSkipToPrevious() = sendCommand("previous")
        override fun onFastForward() = sendCommand("fastForward")
        override fun onRewind() = sendCommand("rewind")
        // Negative seek targets are clamped to 0 before reaching Dart.
        override fun onSeekTo(pos: Long) = sendCommand("seekTo", pos.coerceAtLeast(0))

        // Media-button keys go through the router's gesture recognition first;
        // anything it didn't consume defers to the standard dispatch.
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            if (mediaButtonIntent.action != Intent.ACTION_MEDIA_BUTTON) {
                return super.onMediaButtonEvent(mediaButtonIntent)
            }
            val event = mediaButtonIntent.keyEventOf()
                ?: return super.onMediaButtonEvent(mediaButtonIntent)
            // With no router the key counts as not consumed and the standard dispatch handles it.
            val consumed = router?.onKey(event.keyCode, event.action, event.repeatCount) ?: false
            return consumed || super.onMediaButtonEvent(mediaButtonIntent)
        }
    }

    // ── FlutterPlugin ─────────────────────────────────────────────────────────

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val ctx = binding.applicationContext
        appContext = ctx

        val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        focusGate = AudioFocusGate(audioManager, mainHandler) { change ->
            sendEvent(change.toWire())
        }
        outputWatcher = OutputRemovalWatcher(ctx, audioManager, mainHandler) { signal ->
            sendEvent(AudioSessionMapping.outputRemovedEvent(signal))
        }
        // ViewConfiguration supplies the device double-tap timeout.
        router = MediaButtonRouter(
            isTelevision(ctx),
            ViewConfiguration.getDoubleTapTimeout().toLong(),
            { delayMs, action -> mainHandler.postDelayed(action, delayMs.toLong()) },
            { action -> mainHandler.removeCallbacks(action) },
        ) { kind -> sendCommand(kind) }

        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The session is torn down while the channel is still set, so any final sends during
        // release can still be delivered.
        safely("detach") { deactivate() }
        channel?.setMethodCallHandler(null)
        channel = null
    }

    // ── ActivityAware (needed for activity.setMediaController) ────────────────

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        safely("attachMediaController") { attachMediaController() }
    }

    override fun onDetachedFromActivityForConfigChanges() = detachActivity()

    /**
     * Reattaching after a config change re-runs attach, so the new Activity gets a controller for
     * the current session.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() = detachActivity()

    private fun detachActivity() {
        safely("detachMediaController") { activity?.setMediaController(null) }
        activity = null
    }

    // ── Method channel ────────────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "activate" -> {
                    activate(call)
                    result.success(null)
                }
                "update" -> {
                    update(call)
                    result.success(null)
                }
                "deactivate" -> {
                    deactivate()
                    result.success(null)
                }
                "reset" -> {
                    // Reset behaves the same as deactivate and clears every cached payload.
                    deactivate()
                    result.success(null)
                }
                "requestFocus" -> {
                    // Without a focus gate, focus counts as granted.
                    val granted = focusGate?.request() ?: true
                    result.success(if (granted) "granted" else "denied")
                }
                "abandonFocus" -> {
                    focusGate?.abandon()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Every call is answered, so a Dart future never hangs on a native failure.
            Log.w(TAG, "${call.method} failed; answering with the pass-through value", t)
            // requestFocus must still grant so playback is never blocked by a hiccup.
            if (call.method == "requestFocus") result.success("granted")
            else result.success(null)
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    private fun activate(call: MethodCall) {
        // A null from `from` keeps the previous value, so `activate` may omit any of the three
        // maps.
        metadata = SessionMetadata.from(call.argument<Map<String, Any?>?>("metadata")) ?: metadata
        actions = SessionActions.from(call.argument<Map<String, Any?>?>("actions")) ?: actions
        transport = SessionTransport.from(call.argument<Map<String, Any?>?>("transport")) ?: transport

        var s = session
        if (s == null) {
            s = createSession()
            session = s
            Log.i(TAG, "session created")
        }
        // Both pushes come before activation, so the session goes active with current metadata and
        // state already set.
        pushMetadata(s)
        pushPlaybackState(s)
        if (!s.isActive) s.isActive = true
        outputWatcher?.start()
        // Attach runs here as well, because attaching to the Activity before any session existed
        // returned early.
        attachMediaController()
    }

    private fun update(call: MethodCall) {
        val newMeta = SessionMetadata.from(call.argument<Map<String, Any?>?>("metadata"))
        val newActions = SessionActions.from(call.argument<Map<String, Any?>?>("actions"))
        val newTransport = SessionTransport.from(call.argument<Map<String, Any?>?>("transport"))

        // Re-push metadata when the metadata itself or the mapped duration changes —
        // playback progress alone does NOT republish metadata, only the playback state.
        val prevDuration = AudioSessionMapping.metadataDurationMs(transport, metadata.isLive)
        if (newMeta != null) metadata = newMeta
        if (newActions != null) actions = newActions
        if (newTransport != null) transport = newTransport

        // With no session the new values are still stored, so the next `activate` pushes them.
        val s = session ?: return
        val newDuration = AudioSessionMapping.metadataDurationMs(transport, metadata.isLive)
        if (newMeta != null || newDuration != prevDuration) pushMetadata(s)
        // A bare transport change republishes only the playback state unless the mapped duration
        // changed.
        if (newMeta != null || newActions != null || newTransport != null) pushPlaybackState(s)
    }

    private fun deactivate() {
        router?.release() // cancel any pending gesture timer before the session goes away
        outputWatcher?.stop()
        // Focus is given up before the session is released.
        focusGate?.abandon()
        session?.let {
            it.isActive = false
            it.release()
            Log.i(TAG, "session released")
        }
        session = null
        activity?.setMediaController(null)
        // The cached payloads and the artwork reset to empty, so a later `activate` without maps
        // starts blank.
        metadata = SessionMetadata.EMPTY
        actions = SessionActions.NONE
        transport = SessionTransport.IDLE
        artworkBytes = null
        artworkBitmap = null
    }

    // ── Session construction ─────────────────────────────────────────────────

    private fun createSession(): MediaSession {
        // Throwing here is caught by `onMethodCall`, which still answers the call.
        val ctx = appContext ?: error("not attached to an engine")
        val s = MediaSession(ctx, SESSION_TAG)
        s.setCallback(callback, mainHandler)
        // The two (deprecated, but still relevant to system routing) flags key the
        // session as one that handles transport controls and media-button keys.
        @Suppress("DEPRECATION")
        s.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS,
        )
        // local playback routed with the focus gate's attributes.
        focusGate?.let { s.setPlaybackToLocal(it.audioAttributes) }
        // Intent fired when a remote surface taps the session notification.
        sessionActivity(ctx)?.let { s.setSessionActivity(it) }
        return s
    }

    private fun sessionActivity(ctx: Context): PendingIntent? {
        val act = activity
        val intent = if (act != null) {
            // This targets the running Activity's own class.
            Intent(act, act.javaClass)
        } else {
            // No Activity yet: fall back to the app's launch intent, then the
            // leanback one.
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: ctx.packageManager.getLeanbackLaunchIntentForPackage(ctx.packageName)
                ?: return null
        }
        // NEW_TASK lets the intent start from outside an Activity context, and SINGLE_TOP reuses
        // the instance already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with UPDATE_CURRENT replaces any earlier intent of this shape. An
        // explicit IMMUTABLE flag is required on newer Android releases.
        return PendingIntent.getActivity(
            ctx,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Hand the session token to the host Activity's framework controller. */
    private fun attachMediaController() {
        val act = activity ?: return
        val s = session ?: return
        // A new controller is built on each call, bound to the current session token.
        act.setMediaController(MediaController(act, s.sessionToken))
    }

    // ── Pushes ────────────────────────────────────────────────────────────────

    private fun pushMetadata(s: MediaSession) {
        val builder = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, metadata.title)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, metadata.title)
        metadata.subtitle?.let {
            builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, it)
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, it)
        }
        // Seek-bar length, only when the mapping supplies one.
        AudioSessionMapping.metadataDurationMs(transport, metadata.isLive)?.let {
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, it)
        }
        artworkFor(metadata.artwork)?.let { bmp ->
            builder.putBitmap(MediaMetadata.METADATA_KEY_ART, bmp)
            builder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, bmp)
        }
        s.setMetadata(builder.build())
    }

    private fun pushPlaybackState(s: MediaSession) {
        s.setPlaybackState(
            PlaybackState.Builder()
                .setActions(AudioSessionMapping.actions(metadata.isLive, actions))
                .setState(
                    AudioSessionMapping.playbackState(transport.status),
                    AudioSessionMapping.position(transport, metadata.isLive),
                    AudioSessionMapping.playbackSpeed(transport),
                    SystemClock.elapsedRealtime(),
                )
                .build(),
        )
    }

    /**
     * Decode the cover bitmap once per artwork buffer. A malformed image degrades
     * to "no art" (returns null) but NEVER throws — the metadata push still lands.
     */
    private fun artworkFor(bytes: ByteArray?): Bitmap? {
        if (bytes == null) return null
        val cached = artworkBytes
        // The cache compares content, not identity. A cache hit also returns a cached null, so a
        // payload that failed to decode is not decoded again.
        if (cached != null && Arrays.equals(cached, bytes)) return artworkBitmap

        // The bytes are recorded before decoding, so a failing buffer is cached as "no art".
        artworkBytes = bytes
        val decoded = try {
            decodeArtwork(bytes)
        } catch (t: Throwable) {
            Log.w(TAG, "artwork decode failed", t)
            null
        }
        artworkBitmap = decoded
        return decoded
    }

    /**
     * Bound the cover bitmap. Cheap in-sample decode first, then an exact scale so
     * the longest edge is ≤ [MAX_ARTWORK_PX].
     *
     * Returns null when [bytes] isn't decodable, so a malformed payload degrades to
     * "no art".
     */
    private fun decodeArtwork(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // An undecodable buffer leaves the bounds non-positive, so it maps to null.
        if (longEdge <= 0) return null

        var sample = 1
        // Halve only while the result stays at least MAX_ARTWORK_PX. For example, a long edge of
        // 3000 gives sample 4 (decoded to about 750), while 1000 gives sample 1, since 500 would
        // drop below 512.
        while (longEdge / (sample * 2) >= MAX_ARTWORK_PX) sample *= 2

        val full = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        val maxEdge = maxOf(full.width, full.height)
        if (maxEdge <= MAX_ARTWORK_PX) return full
        // For example, 750×500 gives a scale of 512/750 ≈ 0.683, so the output is 512×341.
        val scale = MAX_ARTWORK_PX.toFloat() / maxEdge
        // Each side is clamped to at least 1 px, so very thin images never scale to zero width.
        return Bitmap.createScaledBitmap(
            full,
            (full.width * scale).roundToInt().coerceAtLeast(1),
            (full.height * scale).roundToInt().coerceAtLeast(1),
            /* filter = */ true,
        )
    }

    /**
     * The key event a media-button broadcast delivered. The typed overload is used
     * on API 33+; the deprecated extra covers older releases.
     */
    private fun Intent.keyEventOf(): KeyEvent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        }
    }

    // ── Callbacks → Dart ──────────────────────────────────────────────────────

    private fun sendCommand(kind: String, positionMs: Long? = null) {
        invokeDart("onCommand", AudioSessionMapping.commandPayload(kind, positionMs))
    }

    private fun sendEvent(payload: Map<String, Any?>) {
        invokeDart("onEvent", payload)
    }

    private fun invokeDart(method: String, payload: Map<String, Any?>) {
        // A failed delivery is logged rather than thrown back into the OS callback.
        val deliver = Runnable {
            try {
                channel?.invokeMethod(method, payload)
            } catch (t: Throwable) {
                Log.w(TAG, "$method failed", t)
            }
        }
        // method-channel calls must be invoked on the platform main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else mainHandler.post(deliver)
    }

    private inline fun safely(what: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Log.w(TAG, "$what failed", t)
        }
    }

    /** True on a TV device (passed to the media-button router). */
    private fun isTelevision(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    } catch (t: Throwable) {
        // If the mode lookup fails, the device is treated as not a TV.
        false
    }

    companion object {
        const val CHANNEL = "com.bririto.app/audio_session"
        private const val SESSION_TAG = "bririto"
        private const val MAX_ARTWORK_PX = 512
        private const val TAG = "AudioSession"
    }
}
