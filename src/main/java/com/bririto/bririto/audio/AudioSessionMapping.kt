package com.bririto.bririto.audio

import android.media.session.PlaybackState

/**
 * The mapping decisions between the Dart payloads and the OS media session, kept apart from the
 * `android.media.session.*` objects that [AudioSessionPlugin] owns.
 */
object AudioSessionMapping {
    /** The event Dart receives when the audio output goes away. */
    fun outputRemovedEvent(via: String): Map<String, Any?> = mapOf("type" to "outputRemoved", "via" to via)

    /** The seek-bar length: none for live streams or an unknown duration. */
    fun metadataDurationMs(transport: SessionTransport, isLive: Boolean): Long? =
        if (isLive) null else transport.durationMs?.takeIf { it > 0 }

    /** The PlaybackState action mask: play/pause/stop always, skips and seeking as flagged. */
    fun actions(isLive: Boolean, actions: SessionActions): Long {
        var mask = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP
        if (actions.canSkipToNext) mask = mask or PlaybackState.ACTION_SKIP_TO_NEXT
        if (actions.canSkipToPrevious) mask = mask or PlaybackState.ACTION_SKIP_TO_PREVIOUS
        // A live stream has no timeline to seek in.
        if (actions.canSeek && !isLive) {
            mask = mask or PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_FAST_FORWARD or
                PlaybackState.ACTION_REWIND
        }
        return mask
    }

    fun playbackState(status: TransportStatus): Int = when (status) {
        TransportStatus.BUFFERING -> PlaybackState.STATE_BUFFERING
        TransportStatus.PLAYING -> PlaybackState.STATE_PLAYING
        TransportStatus.PAUSED -> PlaybackState.STATE_PAUSED
        TransportStatus.ENDED -> PlaybackState.STATE_STOPPED
        TransportStatus.IDLE -> PlaybackState.STATE_NONE
    }

    /** Live streams report an unknown position; others their position, never negative. */
    fun position(transport: SessionTransport, isLive: Boolean): Long =
        if (isLive) PlaybackState.PLAYBACK_POSITION_UNKNOWN else transport.positionMs.coerceAtLeast(0)

    /** The position only advances while playing. */
    fun playbackSpeed(transport: SessionTransport): Float =
        if (transport.status == TransportStatus.PLAYING) transport.speed else 0f

    /** The `onCommand` payload; seekTo carries its target. */
    fun commandPayload(kind: String, positionMs: Long?): Map<String, Any?> =
        if (positionMs == null) mapOf("command" to kind) else mapOf("command" to kind, "positionMs" to positionMs)
}
