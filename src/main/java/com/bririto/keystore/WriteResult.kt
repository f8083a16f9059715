package com.bririto.keystore

/**
 * Result of a write. Carries the attempt count and, on success, the
 * [Protection] achieved and an optional fallback reason.
 */
sealed class WriteResult {
    abstract fun toWire(): Map<String, Any?>

    data class Failed(
        val error: KsError,
        val attempts: Int,
    ) : WriteResult() {
        override fun toWire(): Map<String, Any?> = mapOf(
            "status" to "failed",
            "attempts" to attempts,
            "error" to error.toWire(),
        )
    }

    data class Ok(
        val protection: Protection,
        val attempts: Int,
        val fallbackReason: KsError?,
    ) : WriteResult() {
        override fun toWire(): Map<String, Any?> = buildMap {
            put("status", "ok")
            put("protection", protection.wire)
            put("attempts", attempts)
            // When there is no fallback, the key is left out entirely rather than sent as null.
            if (fallbackReason != null) put("fallbackReason", fallbackReason.toWire())
        }
    }
}
