package com.bririto.keystore

/**
 * The outcome of reading a stored key. Every arm carries distinct information.
 */
sealed class ReadResult {
    /**
     * Every map carries "status"; the error arms also carry "error".
     */
    abstract fun toWire(): Map<String, Any>

    /**
     * Not a data class: a generated toString would print the key bytes, and a generated equals
     * would compare the array by reference.
     */
    class Found(val bytes: ByteArray, val protection: Protection) : ReadResult() {
        override fun toWire(): Map<String, Any> =
            mapOf("status" to "found", "bytes" to bytes, "protection" to protection.wire)

        // Never print key material.
        override fun toString(): String = "Found(<${bytes.size} bytes>, ${protection.wire})"
    }

    /** Nothing is stored. */
    object NotFound : ReadResult() {
        override fun toWire(): Map<String, Any> = mapOf("status" to "notFound")

        override fun toString(): String = "NotFound"
    }

    /** Storage is broken or inconclusive; the data may still exist. */
    data class Unavailable(val error: KsError) : ReadResult() {
        /**
         * Unavailable and Corrupted differ only in their status string, so callers must branch on
         * that string.
         */
        override fun toWire(): Map<String, Any> = mapOf("status" to "unavailable", "error" to error.toWire())
    }

    /** The stored data was found but could not be read back intact. */
    data class Corrupted(val error: KsError) : ReadResult() {
        override fun toWire(): Map<String, Any> = mapOf("status" to "corrupted", "error" to error.toWire())
    }
}
