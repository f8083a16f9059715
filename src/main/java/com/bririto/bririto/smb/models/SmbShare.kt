package com.bririto.bririto.smb.models

/** An SMB share and its comment. */
data class SmbShare(
    val name: String,
    val comment: String
) {
    /**
     * Both values are non-null, so the map holds no nulls.
     */
    fun toMap(): Map<String, Any> = mapOf("name" to name, "comment" to comment)
}
