/*
 * Holds track metadata and decodes it from a loosely typed map, treating missing or wrongly typed
 * entries as defaults. equals and hashCode are written by hand so that two instances with the same
 * artwork bytes compare equal, which the default identity equality would not do.
 */
package com.bririto.bririto.audio

/**
 * Track metadata for the notification/media session. [EMPTY] is the
 * "nothing to show" placeholder.
 */
class SessionMetadata(
    val title: String,
    val subtitle: String?,
    val artwork: ByteArray?,
    val isLive: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (other !is SessionMetadata) return false
        return title == other.title &&
            subtitle == other.subtitle &&
            other.isLive == isLive &&
            // Artwork compares by content; two absent artworks are equal.
            (other.artwork?.contentEquals(artwork) ?: (artwork == null))
    }

    override fun hashCode(): Int {
        var h = title.hashCode()
        h = 31 * h + (subtitle?.hashCode() ?: 0)
        h = 31 * h + (artwork?.contentHashCode() ?: 0)
        h = 31 * h + isLive.hashCode()
        return h
    }

    companion object {
        val EMPTY = SessionMetadata("", null, null, isLive = false)

        /**
         * An empty subtitle or artwork becomes null, so an empty value and an absent one produce
         * equal metadata.
         */
        fun from(raw: Any?): SessionMetadata? {
            val map = raw as? Map<*, *> ?: return null
            return SessionMetadata(
                title = (map["title"] as? String) ?: "",
                subtitle = (map["subtitle"] as? String)?.takeIf { it.isNotEmpty() },
                artwork = (map["artwork"] as? ByteArray)?.takeIf { it.isNotEmpty() },
                isLive = map["isLive"] == true,
            )
        }
    }
}
