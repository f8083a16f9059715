package com.bririto.bririto.smb.models

/**
 * Connection parameters for opening a streamed file (a single SMB share connection).
 */
data class StreamParams(
    val host: String,
    val port: Int,
    val share: String,
    val path: String,
    val username: String?,
    val password: String?
) {
    /**
     * Identity of the backing connection — everything except the file path. Delegates to
     * `StreamConnectionKeys.connectionKey`, which derives a non-reversible credential-identity
     * digest so two credentials for the same share never collide, while keeping the share
     * portion as a common prefix.
     */
    val connectionKey: String =
        StreamConnectionKeys.connectionKey(host, port, share, username, password)

    /** Share-relative path with any leading slash removed. */
    val normalizedPath: String
        get() = if (path.startsWith("/")) path.substring(1) else path

    /** Deliberately redacts the password: this type's natural `toString()` would print it,
     *  and a `StreamParams` reaching any log must not leak credentials. */
    override fun toString(): String =
        "StreamParams(host=$host, port=$port, share=$share, path=$path, username=$username, " +
            "password=${if (password.isNullOrEmpty()) "<none>" else "<redacted>"})"
}
