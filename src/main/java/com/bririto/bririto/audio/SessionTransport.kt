/*
 * Holds playback state and decodes it from a loosely typed map, accepting numbers of any Number
 * type.
 */
package com.bririto.bririto.audio

/**
 * Playback/transport state for the media session. [IDLE] is the default
 * idle state.
 */
data class SessionTransport(
    val status: TransportStatus,
    val positionMs: Long,
    val speed: Float,
    val durationMs: Long?,
) {
    companion object {
        val IDLE = SessionTransport(TransportStatus.IDLE, 0L, 1.0f, null)

        /**
         * Missing entries default to position 0, speed 1.0 and an unknown (null) duration, and an
         * unknown status becomes IDLE.
         */
        fun from(raw: Any?): SessionTransport? {
            val map = raw as? Map<*, *> ?: return null
            return SessionTransport(
                status = TransportStatus.fromWire(map["status"]),
                positionMs = (map["positionMs"] as? Number)?.toLong() ?: 0L,
                speed = (map["speed"] as? Number)?.toFloat() ?: 1.0f,
                durationMs = (map["durationMs"] as? Number)?.toLong(),
            )
        }
    }
}
