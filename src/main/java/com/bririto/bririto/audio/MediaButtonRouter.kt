package com.bririto.bririto.audio

import android.view.KeyEvent

/**
 * Pure decision logic that turns hardware/bluetooth media keys into abstract
 * transport event kinds, kept free of Service/Handler so it can be tested in
 * isolation.
 *
 * [emit]'s argument is one of: "togglePlayPause", "play", "pause",
 * "next", "previous", "stop", "rewind", "fastForward".
 *
 * Phone/tablet: keys pass through immediately, except the headset hook and
 * KEYCODE_MEDIA_PLAY_PAUSE. A single press of those is delayed by
 * [doubleTapTimeoutMs] to see whether a second press follows. A second press
 * inside the window fires "next" and cancels the pending toggle; otherwise
 * the single press fires "togglePlayPause" once the window elapses.
 *
 * TV: every key passes through immediately with no delayed-dispatch window.
 */
class MediaButtonRouter(
    private val isTv: Boolean,
    private val doubleTapTimeoutMs: Long,
    private val schedule: (delayMs: Long, action: Runnable) -> Unit,
    private val cancel: (action: Runnable) -> Unit,
    private val emit: (kind: String) -> Unit,
) {
    /**
     * Holds the deferred single-press toggle. There is at most one at a time, and it is non-null
     * only while its window is open.
     */
    private var pending: Runnable? = null

    /** Returns true if the event was consumed and should not be forwarded. */
    fun onKey(keyCode: Int, action: Int, repeatCount: Int): Boolean {
        val kind = kindFor(keyCode) ?: return false
        // Key-up and other non-down actions of mapped keys are consumed but emit nothing, so they
        // never reach other handlers.
        if (action != KeyEvent.ACTION_DOWN) return true

        if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Fires any pending toggle before this key's event, so emitted events keep press
            // order.
            flush()
            // Only seek keys auto-repeat while held.
            if (repeatCount > 0 && kind != "fastForward" && kind != "rewind") return true
            emit(kind)
            return true
        }

        // TV and held keys get no double-tap window.
        if (isTv || repeatCount > 0) {
            flush()
            // Repeats of a held play/pause key are swallowed, so only its first down emits.
            if (repeatCount == 0) emit(kind)
            return true
        }

        val current = pending
        if (current != null) {
            // Second press inside the window: cancel the deferred toggle
            // and treat it as a double-tap "next".
            cancel(current)
            pending = null
            emit("next")
            return true
        }

        // Clears pending before emitting, so a press that arrives during emit opens a new window
        // instead of counting as a second tap.
        val runnable = Runnable {
            pending = null
            emit(kind)
        }
        pending = runnable
        schedule(doubleTapTimeoutMs, runnable)
        return true
    }

    /** Cancel any pending deferred press (call when the owner releases). */
    fun release() {
        // Unlike flush, this drops the deferred press without firing it.
        pending?.let(cancel)
        pending = null
    }

    private fun flush() {
        val current = pending ?: return
        cancel(current)
        pending = null
        current.run() // fires the deferred press immediately instead of dropping it
    }

    companion object {
        /**
         * A null result makes onKey return false, so unmapped keys are forwarded.
         */
        fun kindFor(code: Int): String? = when (code) {
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "togglePlayPause"
            KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> "next"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> "previous"
            KeyEvent.KEYCODE_MEDIA_STOP -> "stop"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "rewind"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "fastForward"
            else -> null
        }
    }
}
