package com.bririto.bririto.smb

import com.bririto.bririto.smb.models.StreamParams
import java.security.SecureRandom

/**
 * Registry from opaque hex handles to their play inputs ([StreamParams]).
 *
 * **Dedup-by-value**: registering params already in the map returns the
 * SAME handle.
 *
 * **Bounded, LRU**: at most [capacity] handles are kept; registering past
 * that evicts the least recently used handle together with its params.
 *
 * Thread safety: every operation is guarded by one lock.
 */
class StreamHandleRegistry(
  /** Max live handles (and max dedup-by-value keys with them). */
  private val capacity: Int = DEFAULT_CAPACITY,
  // Supplies candidate handles; defaults to random hex.
  private val handleSource: () -> String = { newRandomHandle() },
) {
  /** Guards BOTH structures — every public mutation and lookup takes this. */
  private val lock = Any()

  private val paramsByHandle: LinkedHashMap<String, StreamParams> =
    object : LinkedHashMap<String, StreamParams>(64, 0.75f, true) {
      override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, StreamParams>,
      ): Boolean {
        // This runs after each put. The least recently used handle is removed once size exceeds
        // capacity, for example on the 4097th handle with the default.
        if (size <= capacity) return false
        // Drop the reverse mapping as well, so both maps keep the same entries.
        handleByParams.remove(eldest.value)
        return true
      }
    }

  // Dedup relies on StreamParams equals/hashCode. Each params maps to exactly one handle.
  private val handleByParams = HashMap<StreamParams, String>()

  /** Current entry count. */
  val size: Int get() = synchronized(lock) { paramsByHandle.size }

  /**
   * Register [params] and return its opaque handle. Dedup-by-value: params
   * this registry has seen before return the SAME handle and mark it as
   * recently used. Never returns a handle already in the map.
   */
  fun register(params: StreamParams): String {
    synchronized(lock) {
      handleByParams[params]?.let { existing ->
        // Touch the entry so it moves to the most recently used end.
        paramsByHandle[existing]
        return existing
      }
      var handle = handleSource()
      // Redraw until the handle is well-formed and not already in use.
      while (!isValidHandle(handle) || handle in paramsByHandle) {
        handle = handleSource()
      }
      paramsByHandle[handle] = params
      handleByParams[params] = handle
      return handle
    }
  }

  /** Params registered for [handle], or null for a malformed or unknown one. */
  fun resolve(handle: String): StreamParams? {
    // Malformed handles are rejected without taking the lock. A successful lookup also counts as
    // recent use.
    if (!isValidHandle(handle)) return null
    return synchronized(lock) { paramsByHandle[handle] }
  }

  /**
   * Resolve a served [uriPath] (`/stream/<handle>[.ext]`) to its registered
   * params, or null when it carries no valid handle or the handle is unknown.
   */
  fun resolvePath(uriPath: String): StreamParams? {
    val handle = StreamUrls.handleFromPath(uriPath)
    return if (handle != null) resolve(handle) else null
  }

  companion object {
    const val DEFAULT_CAPACITY = 4096

    const val HANDLE_HEX_LENGTH = 32

    // Entropy source for generated handles.
    private val random = SecureRandom()

    /** 32 LOWERCASE hex chars. */
    fun isValidHandle(handle: String): Boolean {
      if (handle.length != HANDLE_HEX_LENGTH) return false
      return handle.all { it in '0'..'9' || it in 'a'..'f' }
    }

    fun newRandomHandle(): String {
      // 16 random bytes give 32 hex chars, two per byte.
      val bytes = ByteArray(HANDLE_HEX_LENGTH / 2)
      random.nextBytes(bytes)
      val out = StringBuilder(HANDLE_HEX_LENGTH)
      for (b in bytes) {
        // The mask turns signed bytes into 0..255, for example -1 → 255 → "ff".
        val v = b.toInt() and 0xff
        out.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
      }
      return out.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()
  }
}
