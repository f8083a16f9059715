/*
 * Unit tests for the audio layer's pure rules, run as plain JUnit tests without Robolectric. A
 * media-button router is driven on a hand-stepped timer, so single presses, double presses,
 * flushes and held keys can be checked in exact order. The output-removal rule, the mapping from
 * session transport to PlaybackState values, and the payload parsers are each checked against edge
 * inputs. Every test builds its own objects, so no test shares state with another.
 */
package com.bririto.bririto.audio

import android.media.AudioDeviceInfo
import android.media.session.PlaybackState
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioRulesTest {
    /** A router on a fake timer: [due] holds the scheduled toggle until [fire] runs it. */
    private class Router(tv: Boolean) {
        /**
         * Every command the router emits, in emission order, so the assertions can check both
         * which commands were emitted and their order.
         */
        val emitted = mutableListOf<String>()
        /**
         * The single pending scheduled toggle; the cancel lambda clears it only when it is the
         * same Runnable, so a cancel for an older task cannot drop a newer one.
         */
        var due: Runnable? = null
        /**
         * The delay of 300 never elapses on this fake timer, so a held-back toggle is emitted only
         * when the test calls fire.
         */
        val router = MediaButtonRouter(tv, 300, { _, r -> due = r }, { r -> if (due === r) due = null }) { emitted += it }
        fun down(code: Int, repeat: Int = 0) = router.onKey(code, KeyEvent.ACTION_DOWN, repeat)
        /**
         * Acts as if the delay expired, then clears the slot, so a second fire emits nothing.
         */
        fun fire() { due?.run(); due = null }
    }

    @Test
    fun mediaButtonWindows() {
        val phone = Router(tv = false)
        // On a phone a lone press is held back, waiting for a possible second press.
        phone.down(KeyEvent.KEYCODE_HEADSETHOOK)
        assertTrue(phone.emitted.isEmpty())
        // Firing the timer emits the held press as togglePlayPause.
        phone.fire()
        phone.down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        phone.down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // A second press inside the window turns the pair into next and cancels the pending
        // toggle, which leaves due null.
        assertNull(phone.due)
        // Another key flushes a pending toggle first, so events keep press order.
        phone.down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // The expected list shows the pending toggle emitted before stop, keeping press order.
        phone.down(KeyEvent.KEYCODE_MEDIA_STOP)
        // Held keys: only seeking repeats, a held play/pause emits once.
        phone.down(KeyEvent.KEYCODE_MEDIA_NEXT, repeat = 1)
        // A repeat count of 1 marks an auto-repeat of a held key.
        phone.down(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, repeat = 1)
        phone.down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, repeat = 1)
        // Trace: fired toggle, double press as next, flushed toggle, stop, then only fastForward
        // from the three repeated keys.
        assertEquals(listOf("togglePlayPause", "next", "togglePlayPause", "stop", "fastForward"), phone.emitted)
        // Key-up of a media key is consumed, returning true, but emits nothing.
        assertTrue(phone.router.onKey(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_UP, 0))
        // A non-media key is not consumed.
        assertFalse(phone.down(KeyEvent.KEYCODE_A))
        phone.down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // release cancels the toggle left pending by the press just before it.
        phone.router.release()
        assertNull(phone.due)

        val tv = Router(tv = true)
        // On TV there is no window: each press is emitted at once.
        tv.down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        tv.down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(listOf("togglePlayPause", "togglePlayPause"), tv.emitted)
    }

    @Test
    fun outputRemovalRule() {
        val a2dp = listOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        val speaker = listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        // Losing Bluetooth A2DP with only the built-in speaker left pauses when the third argument
        // is null or 2001. At exactly 2000 it does not pause.
        assertTrue(OutputRemovalRule.shouldPause(a2dp, speaker, null))
        assertTrue(OutputRemovalRule.shouldPause(a2dp, speaker, 2_001))
        assertFalse(OutputRemovalRule.shouldPause(a2dp, speaker, 2_000))
        // Removing only the speaker, falling back to a wired headset, or removing nothing never
        // pauses.
        assertFalse(OutputRemovalRule.shouldPause(speaker, emptyList(), null))
        assertFalse(OutputRemovalRule.shouldPause(a2dp, listOf(AudioDeviceInfo.TYPE_WIRED_HEADSET), null))
        assertFalse(OutputRemovalRule.shouldPause(emptyList(), speaker, null))
    }

    @Test
    fun mappingDecisions() {
        // A paused transport with position -5, speed 2 and duration 0.
        val t = SessionTransport(TransportStatus.PAUSED, -5, 2f, 0)
        // Zero duration publishes no duration, and a live stream publishes none even with duration
        // 10.
        assertNull(AudioSessionMapping.metadataDurationMs(t, isLive = false))
        assertNull(AudioSessionMapping.metadataDurationMs(t.copy(durationMs = 10), isLive = true))
        // A negative position is clamped to 0, and a paused transport reports speed 0 whatever its
        // speed field holds.
        assertEquals(0L, AudioSessionMapping.position(t, isLive = false))
        assertEquals(0f, AudioSessionMapping.playbackSpeed(t))
        assertEquals(PlaybackState.STATE_STOPPED, AudioSessionMapping.playbackState(TransportStatus.ENDED))
        // The capitalised wire value is not recognised and ends up as STATE_NONE.
        assertEquals(PlaybackState.STATE_NONE, AudioSessionMapping.playbackState(TransportStatus.fromWire("Playing")))
        val all = AudioSessionMapping.actions(false, SessionActions(true, true, true))
        assertEquals(PlaybackState.ACTION_REWIND, all and PlaybackState.ACTION_REWIND)
        assertEquals(0L, AudioSessionMapping.actions(false, SessionActions.NONE) and PlaybackState.ACTION_SKIP_TO_NEXT)
        // A null second argument leaves only the command key in the payload.
        assertEquals(mapOf("command" to "play"), AudioSessionMapping.commandPayload("play", null))
        assertEquals(mapOf("type" to "outputRemoved", "via" to "x"), AudioSessionMapping.outputRemovedEvent("x"))
    }

    @Test
    fun payloadParsers() {
        // Input that is not a map gives null.
        assertNull(SessionActions.from("x"))
        // Only real Booleans count, so the string "true" for canSeek reads as false and the
        // missing canSkipToPrevious reads as false.
        assertEquals(SessionActions(true, false, false), SessionActions.from(mapOf("canSkipToNext" to true, "canSeek" to "true")))
        // 1500.7 is truncated to 1500, a non-numeric speed falls back to 1f, and a missing
        // duration stays null.
        val t = SessionTransport.from(mapOf("status" to "buffering", "positionMs" to 1500.7, "speed" to "fast"))!!
        assertEquals(SessionTransport(TransportStatus.BUFFERING, 1500, 1f, null), t)
        // A non-string title becomes "", and an empty subtitle or empty artwork becomes null.
        val m = SessionMetadata.from(mapOf("title" to 3, "subtitle" to "", "artwork" to ByteArray(0), "isLive" to true))!!
        assertEquals(SessionMetadata("", null, null, isLive = true), m)
        // Equality compares artwork bytes by content, so two separate arrays with equal bytes make
        // equal metadata.
        assertEquals(SessionMetadata("a", null, byteArrayOf(1), false), SessionMetadata("a", null, byteArrayOf(1), false))
        assertFalse(SessionMetadata("a", null, byteArrayOf(1), false) == SessionMetadata("a", null, null, false))
    }
}
