package com.bririto.keystore

/**
 * Typed error detail. [code] is the contractual field; [platformCode] is the
 * KeyStoreException code when one is mapped; [detail] is a non-contractual diagnostic
 * label (e.g. the throwable's type name only).
 */
data class KsError(val code: ErrorCode, val platformCode: Int? = null, val detail: String? = null) {
    /**
     * Absent platformCode and detail are left out rather than written as null. The code key is
     * always present.
     */
    fun toWire(): Map<String, Any?> = buildMap {
        put("code", code.wire)
        platformCode?.let { put("platformCode", it) }
        detail?.let { put("detail", it) }
    }
}
