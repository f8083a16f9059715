/*
 * Robolectric tests that drive the audio session plugin through a launched Host on the
 * audio_session channel. They check what reaches the system media session, what the audio-focus
 * and device shadows see, and what the plugin sends back to Dart as onCommand and onEvent. Before
 * each test, SessionService swaps MediaSessionManager's internal service for a reflective proxy,
 * so every session the plugin creates reports its binder calls and callback to this recorder.
 * Transport callbacks, media-button intents, focus changes and device removals are injected
 * through that callback and the shadows. The main looper is then idled so posted work, and delayed
 * toggles when a duration is given, can run.
 */
package com.bririto.bririto.audio

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionManager
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewConfiguration
import com.bririto.bririto.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The system's media session service as the test sees it: Robolectric gives sessions a binder that
 * drops every call, so this one records what the app publishes and keeps the session's callback.
 */
class SessionService(context: Context) {
    /**
     * Every metadata and playback state the app published, in order, so tests can check both the
     * latest value and how many times it was republished.
     */
    val metadata = mutableListOf<MediaMetadata?>()
    val states = mutableListOf<PlaybackState?>()
    var active = false
    /**
     * One count per destroySession call, that is per torn-down session.
     */
    var destroyed = 0
    /**
     * The callback handed to createSession; tests call it the way the system would for transport
     * controls and media buttons.
     */
    var callback: ISessionCallback? = null

    /**
     * Any other ISession call falls through to the proxy's typed defaults.
     */
    private val session = proxy(ISession::class.java) { name, args ->
        when (name) {
            "setMetadata" -> metadata += args[0] as MediaMetadata?
            "setPlaybackState" -> states += args[0] as PlaybackState?
            "setActive" -> active = args[0] as Boolean
            "destroySession" -> destroyed++
        }
        // Returning null lets the proxy pick the default for the method's return type.
        null
    }

    init {
        val service = proxy(ISessionManager::class.java) { name, args ->
            if (name == "createSession") session.also { callback = args[1] as ISessionCallback } else null
        }
        // Replaces the manager's mService field; this has to happen before the plugin creates a
        // session, which is why it runs in @Before.
        ReflectionHelpers.setField(context.getSystemService(MediaSessionManager::class.java), "mService", service)
    }

    /**
     * Builds a dynamic proxy for a binder interface and turns a null answer into a zero-like
     * default for the return type. Interface return types get another do-nothing proxy instead of
     * null, and a call with no arguments sees an empty array.
     */
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
            answer(m.name, args ?: emptyArray()) ?: when (m.returnType) {
                // Primitive return types need a real value, because Java throws when a proxy
                // returns null for a primitive.
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                else -> if (m.returnType.isInterface) proxy(m.returnType) { _, _ -> null } else null
            }
        })
}

/** Native graphics, so that undecodable artwork is refused as on a device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioSessionTest {
    private val ch = "com.bririto.app/audio_session"
    private val app get() = RuntimeEnvironment.getApplication()
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private lateinit var service: SessionService

    @Before
    fun sessionService() {
        service = SessionService(app)
    }

    /**
     * Runs main-looper tasks due within the next ms milliseconds; with 0 it runs only tasks that
     * are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Encodes a blank bitmap of the given size as PNG, giving artwork that decodes.
     */
    private fun png(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Activates with a full payload: 1000x500 art, next and seek allowed, previous not, and
     * playing at 1000 ms of 60000 ms at 1.5x speed.
     */
    private fun Host.activate(live: Boolean = false, art: ByteArray? = png(1000, 500)) = call(ch, "activate", mapOf(
        "metadata" to mapOf("title" to "T", "subtitle" to "S", "artwork" to art, "isLive" to live),
        "actions" to mapOf("canSkipToNext" to true, "canSkipToPrevious" to false, "canSeek" to true),
        "transport" to mapOf("status" to "playing", "positionMs" to 1000, "speed" to 1.5, "durationMs" to 60000),
    ))

    /**
     * Arguments of each call the plugin made to Dart on this channel with the given method name,
     * in order.
     */
    private fun Host.sent(method: String) = dart.received(ch).filter { it.method == method }.map { it.arguments }

    @Test
    fun activateUpdateAndDeactivatePublishTheSession() {
        val host = Host.launch()
        assertEquals("success", host.activate().kind)
        assertTrue(service.active)
        assertTrue(host.activity.mediaController != null)
        val meta = service.metadata.single()!!
        assertEquals("T", meta.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("S", meta.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE))
        assertEquals(60000L, meta.getLong(MediaMetadata.METADATA_KEY_DURATION))
        // The plugin bounds the art at 512; the session then scales it to the platform's own maximum.
        val plugin = host.activity.flutterEngine!!.plugins.get(AudioSessionPlugin::class.java)!!
        // 1000x500 bounded to 512 keeps the 2:1 ratio, giving 512x256.
        val art = ReflectionHelpers.getField<Bitmap>(plugin, "artworkBitmap")
        assertEquals(512 to 256, art.width to art.height)
        assertTrue(meta.getBitmap(MediaMetadata.METADATA_KEY_ART) != null)
        val state = service.states.single()!!
        assertEquals(PlaybackState.STATE_PLAYING, state.state)
        assertEquals(1000L, state.position)
        assertEquals(1.5f, state.playbackSpeed)
        assertEquals(0L, state.actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS)
        assertTrue(state.actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L && state.actions and PlaybackState.ACTION_SEEK_TO != 0L)

        // Progress alone republishes only the playback state; a new duration republishes metadata too.
        host.call(ch, "update", mapOf("transport" to mapOf("status" to "paused", "positionMs" to 2000, "durationMs" to 60000)))
        // The metadata list still holds a single entry after the progress-only update.
        assertEquals(1 to PlaybackState.STATE_PAUSED, service.metadata.size to service.states.last()!!.state)
        host.call(ch, "update", mapOf("transport" to mapOf("status" to "paused", "positionMs" to 2000, "durationMs" to 90000)))
        assertEquals(90000L, service.metadata.last()!!.getLong(MediaMetadata.METADATA_KEY_DURATION))

        host.call(ch, "deactivate")
        assertEquals(1, service.destroyed)
        assertNull(host.activity.mediaController)
        // Three bytes are not an image, so the art is dropped while activation still succeeds;
        // being live also removes the duration, the seek action and the position.
        assertEquals("success", host.activate(live = true, art = byteArrayOf(1, 2, 3)).kind)
        val live = service.metadata.last()!!
        assertFalse(live.containsKey(MediaMetadata.METADATA_KEY_DURATION))
        assertFalse(live.containsKey(MediaMetadata.METADATA_KEY_ART))
        assertEquals(0L, service.states.last()!!.actions and PlaybackState.ACTION_SEEK_TO)
        assertEquals(PlaybackState.PLAYBACK_POSITION_UNKNOWN, service.states.last()!!.position)
        // reset destroys the second session just as deactivate destroyed the first.
        assertEquals("success", host.call(ch, "reset").kind)
        assertEquals(2, service.destroyed)
    }

    /**
     * Sends down and then up through the session callback as media-button intents, idling after
     * each so posted handling runs but no delay elapses.
     */
    private fun press(code: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code))
            service.callback!!.onMediaButton("dart", 0, 0, intent, 0, null)
            idle()
        }
    }

    @Test
    fun transportCallbacksAndButtonsReachDartAsCommands() {
        val host = Host.launch()
        host.activate()
        val cb = service.callback!!
        cb.onPlay("p", 0, 0); cb.onPause("p", 0, 0); cb.onStop("p", 0, 0); cb.onNext("p", 0, 0)
        // The seek target of -5 should reach Dart as 0.
        cb.onPrevious("p", 0, 0); cb.onFastForward("p", 0, 0); cb.onRewind("p", 0, 0); cb.onSeekTo("p", 0, 0, -5)
        idle()
        assertEquals(listOf("play", "pause", "stop", "next", "previous", "fastForward", "rewind").map { mapOf("command" to it) } +
            mapOf("command" to "seekTo", "positionMs" to 0L), host.sent("onCommand"))

        val before = host.sent("onCommand").size
        // The double-tap timeout; idling for that long lets a pending single press fire.
        val tap = ViewConfiguration.getDoubleTapTimeout().toLong()
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // A lone press is still held back, so nothing has been sent yet.
        assertEquals(before, host.sent("onCommand").size)
        idle(tap)
        // Two presses inside the window should collapse into next.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        idle(tap)
        assertEquals(listOf("togglePlayPause", "next").map { mapOf("command" to it) }, host.sent("onCommand").drop(before))
    }

    @Test
    fun onTvEveryPressGoesAtOnce() {
        // Television mode is set before the host launches; each press should then be sent at once,
        // with no idling for the window.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val host = Host.launch()
        host.activate()
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(listOf("togglePlayPause", "togglePlayPause").map { mapOf("command" to it) }, host.sent("onCommand"))
    }

    @Test
    fun focusAndOutputRemovalReachDartAsEvents() {
        val host = Host.launch()
        assertEquals("granted", host.ok<String>(ch, "requestFocus"))
        // The listener the plugin gave with its most recent focus request.
        val listener = shadowOf(audio).lastAudioFocusRequest.listener
        // A duckable transient loss should arrive as focusLost with transient and canDuck both
        // true.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertEquals(listOf(
            mapOf("type" to "focusLost", "transient" to true, "canDuck" to true),
            mapOf("type" to "focusGained"),
        ), host.sent("onEvent"))
        host.call(ch, "abandonFocus")
        assertTrue(shadowOf(audio).lastAbandonedAudioFocusRequest != null)
        // The next focus request is refused, which the channel reports as denied.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        assertEquals("denied", host.ok<String>(ch, "requestFocus"))

        val headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        // The builder leaves the port's role unset; headphones are a sink.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(headphones, "mPort"), "mRole", AudioPort.ROLE_SINK)
        // false adds the device without notifying device callbacks, so the headphones are simply
        // present before activation; the removal passes true so registered callbacks hear it.
        shadowOf(audio).addOutputDevice(headphones, false)
        host.activate()
        shadowOf(audio).removeOutputDevice(headphones, true)
        // Idles past any delayed removal handling before the noisy broadcast.
        idle(3000)
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle()
        // drop(2) skips the two focus events from earlier in the test.
        assertEquals(listOf("deviceRemoved", "becomingNoisy").map { mapOf("type" to "outputRemoved", "via" to it) },
            host.sent("onEvent").drop(2))
    }
}
