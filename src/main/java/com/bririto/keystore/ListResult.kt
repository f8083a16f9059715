package com.bririto.keystore

/**
 * Explicit list result: a failed enumeration is [Failed], never an empty [Ok].
 */
sealed class ListResult {
    abstract fun toWire(): Map<String, Any?>

    /**
     * The status field lets callers tell a failed enumeration apart from an empty list. Failed
     * carries an error map and no kids.
     */
    data class Ok(val kids: List<String>) : ListResult() {
        override fun toWire(): Map<String, Any?> = mapOf("status" to "ok", "kids" to kids)
    }

    data class Failed(val error: KsError) : ListResult() {
        override fun toWire(): Map<String, Any?> = mapOf("status" to "failed", "error" to error.toWire())
    }
}
