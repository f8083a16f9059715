/*
 * Models one file or directory entry from an SMB share. toMap turns it into a map of plain values,
 * using the companion's formatter to write dates as UTC ISO-8601 strings.
 */
package com.bririto.bririto.smb.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A file or directory entry within an SMB share. */
data class SmbFileItem(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
    val modifiedAt: Date?,
    val createdAt: Date?
) {
    /**
     * Directories always report size 0, whatever size holds. A null date stays null in the map.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "name" to name,
        "path" to path,
        "isDirectory" to isDirectory,
        "size" to (if (isDirectory) 0L else size),
        "modifiedAt" to formatDate(modifiedAt),
        "createdAt" to formatDate(createdAt)
    )

    companion object {
        // Output has whole-second precision, so milliseconds are dropped.
        private val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // UTC is needed because the pattern prints a literal 'Z' and does not write the real
            // zone offset.
            timeZone = TimeZone.getTimeZone("UTC")
        }

        fun formatDate(date: Date?): String? = date?.let { isoFormatter.format(it) }
    }
}
