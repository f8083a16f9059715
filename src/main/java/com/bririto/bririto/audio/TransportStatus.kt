package com.bririto.bririto.audio

/**
 * Transport status with its wire value. Unknown wire values fall back to
 * [IDLE].
 */
enum class TransportStatus(val wire: String) {
    BUFFERING("buffering"), PLAYING("playing"), PAUSED("paused"),
    ENDED("ended"), IDLE("idle");

    companion object {
        /**
         * Only an exact, case-sensitive String matches. "Playing", null or a number give IDLE.
         */
        fun fromWire(raw: Any?): TransportStatus =
            entries.firstOrNull { it.wire == raw } ?: IDLE
    }
}
