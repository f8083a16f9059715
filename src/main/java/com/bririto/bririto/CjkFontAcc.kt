/*
 * Collects, for one font file and face index, the locales it serves and how it was matched, then
 * flattens them into a map.
 */
package com.bririto.bririto

/** Per-file accumulator for a locale→face lookup result. */
internal class CjkFontAcc(
  val file: String,
  val ttcIndex: Int,
  val sizeBytes: Long
) {
  val locales = mutableSetOf<String>()
  var matchedBy: String = "filename"
  fun toMap(): Map<String, Any> = mapOf(
    "file" to file,
    "locales" to locales.toList(),
    "ttcIndex" to ttcIndex,
    "sizeBytes" to sizeBytes,
    "matchedBy" to matchedBy
  )
}
