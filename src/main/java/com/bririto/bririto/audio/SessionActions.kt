package com.bririto.bririto.audio

/**
 * Command availability flags; drive which transport buttons are offered.
 */
data class SessionActions(
    val canSkipToNext: Boolean,
    val canSkipToPrevious: Boolean,
    val canSeek: Boolean,
) {
    companion object {
        /** Safe default: no transport advertised. */
        val NONE = SessionActions(false, false, false)

        fun from(raw: Any?): SessionActions? {
            // Returns null for non-map input, which keeps it distinct from NONE. A flag is set
            // only when its value is Boolean true. A missing value or the string "true" gives
            // false.
            val map = raw as? Map<*, *> ?: return null
            return SessionActions(
                map["canSkipToNext"] == true,
                map["canSkipToPrevious"] == true,
                map["canSeek"] == true,
            )
        }
    }
}
