package com.bririto.bririto.smb

/**
 * In-memory LRU cache of fixed-size file blocks ([BLOCK_SIZE]), capped at
 * [MAX_BYTES] (= 16 blocks); the least recently used blocks are evicted
 * first.
 *
 * The cache is keyed by `(conn, path, index)`. [clearWhere] drops every
 * block for the matching connections. File sizes are cached separately,
 * per connection and path.
 */
class SmbBlockCache {

  /** Cache key: block [index] of the file at [path] on connection [conn]. */
  data class BlockKey(
    val conn: String,
    val path: String,
    val index: Long,
  )

  private data class SizeKey(
    val conn: String,
    val path: String,
  )

  /**
   * Access order (`true`) makes a get move its entry to the end, so iteration runs from least to
   * most recently used, which evict() relies on. The `in` checks in beginFetch do not count as a
   * use.
   */
  private val blocks = LinkedHashMap<BlockKey, ByteArray>(32, 0.75f, true)
  private val inFlight = HashSet<BlockKey>()
  private val fileSizes = HashMap<SizeKey, Long>()
  private val lock = Any()
  private var currentBytes: Long = 0

  fun cachedFileSize(conn: String, path: String): Long? =
    synchronized(lock) { fileSizes[SizeKey(conn, path)] }

  /**
   * File sizes are not counted in currentBytes and are never evicted; only clear or clearWhere
   * drops them.
   */
  fun setFileSize(conn: String, path: String, size: Long) {
    synchronized(lock) { fileSizes[SizeKey(conn, path)] = size }
  }

  /** The block bytes for [key], or null if absent. */
  fun cachedBlock(key: BlockKey): ByteArray? =
    synchronized(lock) { blocks[key] }

  /** Store [data] for [key] unconditionally (replacing any existing entry),
   *  evicting LRU entries to stay under the byte cap. */
  fun store(key: BlockKey, data: ByteArray) =
    synchronized(lock) { insertLocked(key, data) }

  /**
   * Store [data] for [key] ONLY if this block was claimed via [beginFetch]
   * and not [clear]ed/[clearWhere]d since. Returns whether it was stored.
   *
   * A block whose claim was dropped by a clear while it was being fetched
   * is therefore not inserted after that clear.
   */
  fun storeIfClaimed(key: BlockKey, data: ByteArray): Boolean =
    synchronized(lock) {
      // If a clear dropped the claim mid-fetch, the fetched bytes are discarded so they cannot
      // come back after that clear.
      if (key !in inFlight) return@synchronized false
      insertLocked(key, data)
      true
    }

  private fun insertLocked(key: BlockKey, data: ByteArray) {
    // Subtracting the replaced entry's size keeps currentBytes equal to the sum of the stored
    // blocks' sizes.
    blocks.put(key, data)?.let { currentBytes -= it.size }
    currentBytes += data.size
    // Storing also ends any claim, so a later beginFetch returns false because the block is now
    // cached.
    inFlight.remove(key)
    evict()
  }

  /**
   * Claim `key` for an in-flight fetch. Returns `true` if the caller
   * should proceed (a fetch is not already running for this key and
   * the block is NOT already cached), `false` otherwise.
   */
  fun beginFetch(key: BlockKey): Boolean =
    synchronized(lock) {
      if (key in blocks || key in inFlight) return@synchronized false
      inFlight += key
      true
    }

  /**
   * Release a claim WITHOUT storing, e.g. for a fetch that failed.
   * Returns whether a claim was actually held.
   */
  fun cancelFetch(key: BlockKey): Boolean =
    synchronized(lock) { inFlight.remove(key) }

  /** Drop every entry (or all entries for a specific `conn`). */
  fun clear(conn: String? = null) {
    if (conn == null) {
      synchronized(lock) {
        blocks.clear()
        inFlight.clear()
        fileSizes.clear()
        currentBytes = 0
      }
    } else {
      clearWhere { it == conn }
    }
  }

  /** Predicate form: drops every block, claim and file size whose
   *  connection [matches]. */
  fun clearWhere(matches: (String) -> Boolean) {
    synchronized(lock) {
      val iter = blocks.entries.iterator()
      while (iter.hasNext()) {
        val e = iter.next()
        if (matches(e.key.conn)) {
          // Keep currentBytes in step with every removal, or evict() would see a stale total.
          currentBytes -= e.value.size
          iter.remove()
        }
      }
      // A dropped claim makes a later storeIfClaimed for that key return false.
      inFlight.removeAll { matches(it.conn) }
      fileSizes.keys.removeAll { matches(it.conn) }
    }
  }

  private fun evict() {
    if (currentBytes <= MAX_BYTES) return
    val iter = blocks.entries.iterator()
    // Oldest entries go first. For example, a 17th 4 MiB block brings the total to 68 MiB, which
    // removes one block and leaves 64 MiB. A block bigger than MAX_BYTES is itself removed.
    while (currentBytes > MAX_BYTES && iter.hasNext()) {
      val e = iter.next()
      currentBytes -= e.value.size
      iter.remove()
    }
  }

  companion object {
    /** 4 MiB block size. */
    const val BLOCK_SIZE: Long = 4L * 1024 * 1024

    /** Total cap in bytes. 64 MiB = 16 × [BLOCK_SIZE] blocks. */
    const val MAX_BYTES: Long = 64L * 1024 * 1024

    /** Blocks ahead of the served block worth prefetching. */
    const val PREFETCH_AHEAD: Long = 1L
  }
}
