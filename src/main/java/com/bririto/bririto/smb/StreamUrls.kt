package com.bririto.bririto.smb

/**
 * The loopback media URL wire shape.
 *
 * Shape: `http://127.0.0.1:<port>/stream/<handle><.ext>`. The handle is the
 * opaque 32-hex-char id minted by [StreamHandleRegistry]; the extension is
 * the source file's extension, when it has a usable one.
 */
object StreamUrls {
  const val PATH_PREFIX = "/stream/"

  // The literal loopback host of every stream URL.
  const val LOOPBACK_HOST = "127.0.0.1"

  private const val MAX_EXTENSION_LENGTH = 16

  // Exactly prefix + 32 lowercase hex (the minted handle shape) + optional
  // 1..16 ASCII-alphanumeric extension. Anything else is `null`.
  private val PATH_PATTERN =
    Regex("^" + Regex.escape(PATH_PREFIX) + "([0-9a-f]{${StreamHandleRegistry.HANDLE_HEX_LENGTH}})" +
      "(\\.[A-Za-z0-9]{1,${MAX_EXTENSION_LENGTH}})?$")

  /** Just the dot-extension of [filePath], or empty (no dot, leading or
   *  trailing dot, overlong, or not purely ASCII alphanumeric). */
  fun extensionOf(filePath: String): String {
    // Only the last segment is used, so a dot in a directory name is ignored: "/a.b/movie" gives
    // "".
    val name = filePath.substringAfterLast('/')
    val dot = name.lastIndexOf('.')
    // Rejects a name with no dot, a leading-dot name like ".cfg", and a trailing dot like
    // "movie.".
    if (dot <= 0 || dot == name.length - 1) return ""
    val ext = name.substring(dot + 1)
    if (ext.length > MAX_EXTENSION_LENGTH ||
      ext.any { c -> c !in 'a'..'z' && c !in 'A'..'Z' && c !in '0'..'9' }
    ) {
      return ""
    }
    return ext
  }

  /** `/stream/<handle>` (or `/stream/<handle>.<ext>` when the source file has a
   *  safe extension) — the PATH part of the URL. */
  fun path(handle: String, filePath: String): String {
    val ext = extensionOf(filePath)
    return if (ext.isEmpty()) PATH_PREFIX + handle else "$PATH_PREFIX$handle.$ext"
  }

  /** The loopback URL on [port] for [filePath] under registry [handle]. */
  fun url(port: Int, handle: String, filePath: String): String =
    "http://$LOOPBACK_HOST:$port${path(handle, filePath)}"

  /**
   * The media handle embedded in [uriPath], or null when [uriPath] is not
   * `/stream/<handle>` with an optional 1..16 char alphanumeric extension, OR
   * carries a handle of the wrong shape (over/under length, uppercase,
   * non-hex).
   */
  fun handleFromPath(uriPath: String): String? =
    PATH_PATTERN.matchEntire(uriPath)?.groupValues?.get(1)

  /**
   * [pathOrUrl] with the media handle shortened to its first 8 hex chars plus
   * an ellipsis, for logging. [pathOrUrl] without `/stream/` → unchanged; a
   * part from `/stream/` on that is not a valid stream path → the prefix plus
   * `<invalid>`.
   */
  fun redactForLog(pathOrUrl: String): String {
    // Only the first occurrence of the prefix is considered.
    val at = pathOrUrl.indexOf(PATH_PREFIX)
    if (at < 0) return pathOrUrl
    val head = pathOrUrl.substring(0, at + PATH_PREFIX.length)
    // The match is anchored, so anything after the extension, such as a query string, yields
    // `<invalid>`.
    val tail = pathOrUrl.substring(at)
    val handle = handleFromPath(tail) ?: return "$head<invalid>"
    // This skips the prefix and the 32-char handle to keep the extension: "/stream/<32 hex>.mkv"
    // becomes "/stream/<first 8>….mkv".
    return head + handle.take(8) + "…" + tail.substring(handle.length + PATH_PREFIX.length)
  }
}
