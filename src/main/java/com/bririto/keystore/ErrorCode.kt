package com.bririto.keystore

/**
 * Deterministic error codes, a closed set, each with its [wire] string. [KsError.detail] is a
 * non-contractual typed label (e.g. the JVM exception type name), never a stack trace.
 */
enum class ErrorCode(val wire: String) {
    /**
     * The wire strings are the contractual output. Renaming a constant leaves callers unaffected,
     * but changing a wire value does not.
     */
    KS_SYSTEM_ERROR("ks_system_error"),
    KS_UNAVAILABLE("ks_unavailable"),
    NO_SUCH_ALGORITHM("no_such_algorithm"),
    LINKAGE_ERROR("linkage_error"),
    TIMEOUT("timeout"),
    AEAD_BAD_TAG("aead_bad_tag"),
    UNRECOVERABLE_KEY("unrecoverable_key"),
    KEY_INVALIDATED("key_invalidated"),
    BAD_FORMAT("bad_format"),
    DUPLICATE("duplicate"),
    READBACK_MISMATCH("readback_mismatch"),
    IO("io"),
    INVALID_ARGUMENT("invalid_argument"),
    OTHER("other"),
}
