/*
 * Unit tests, run in memory with no server, for the SMB streaming helpers. They cover building,
 * parsing and redacting stream URLs, deduplication and least-recently-used eviction in the handle
 * registry, eviction and fetch claims in the block cache, and the keys that tie cached stream
 * connections to a single share.
 */
package com.bririto.bririto.smb

import com.bririto.bririto.smb.models.StreamConnectionKeys
import com.bririto.bririto.smb.models.StreamParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmbRulesTest {
    /**
     * A 32-character lower-case hex handle, the form handleFromPath accepts.
     */
    private val h = "0123456789abcdef0123456789abcdef"

    @Test
    fun streamUrlsParseAndRedact() {
        // An extension comes only from the last segment, not from a leading dot, and not when the
        // suffix contains "-".
        assertEquals("mkv", StreamUrls.extensionOf("/a.b/movie.mkv"))
        assertEquals("", StreamUrls.extensionOf("/a.b/movie"))
        assertEquals("", StreamUrls.extensionOf("/.cfg"))
        assertEquals("", StreamUrls.extensionOf("/m.mk-v"))
        // A path with no extension adds no suffix to the URL.
        assertEquals("http://127.0.0.1:8080/stream/$h", StreamUrls.url(8080, h, "/x/noext"))
        assertEquals(h, StreamUrls.handleFromPath("/stream/$h.mp4"))
        // Upper-case hex and a 33-character handle are both rejected.
        assertNull(StreamUrls.handleFromPath("/stream/${h.uppercase()}"))
        assertNull(StreamUrls.handleFromPath("/stream/${h}0"))
        // Redaction keeps the first eight handle characters, turns a URL with a query into
        // <invalid>, and leaves other paths untouched.
        assertEquals("http://x/stream/01234567….mkv", StreamUrls.redactForLog("http://x/stream/$h.mkv"))
        assertEquals("http://x/stream/<invalid>", StreamUrls.redactForLog("http://x/stream/$h.mkv?q=1"))
        assertEquals("http://x/other", StreamUrls.redactForLog("http://x/other"))
    }

    @Test
    fun handleRegistryDedupsAndEvictsLeastRecentlyUsed() {
        var n = 0
        // Handles come from a counter formatted as 32 hex digits, so they are predictable.
        val reg = StreamHandleRegistry(capacity = 2) { "%032x".format(n++) }
        fun p(path: String) = StreamParams("h", 445, "s", path, null, null)
        val a = reg.register(p("/a"))
        // Registering the same parameters again returns the same handle.
        assertEquals(a, reg.register(p("/a")))
        val b = reg.register(p("/b"))
        reg.resolve(a) // a is now the most recently used
        reg.register(p("/c"))
        // Adding c evicts b, the least recently used, since a was just resolved.
        assertNull(reg.resolve(b))
        assertEquals(p("/a"), reg.resolvePath("/stream/$a.mkv"))
        assertEquals(2, reg.size)
        // Registering b again after eviction gives a new handle.
        assertNotEquals(b, reg.register(p("/b")))
    }

    @Test
    fun blockCacheEvictsAndHonoursClaims() {
        val cache = SmbBlockCache()
        val block = ByteArray(SmbBlockCache.BLOCK_SIZE.toInt())
        fun key(i: Long, conn: String = "c") = SmbBlockCache.BlockKey(conn, "/f", i)
        // Sixteen blocks fill the cache, so the seventeenth store evicts the least recently used
        // one.
        for (i in 0L until 16) cache.store(key(i), block)
        cache.cachedBlock(key(0)) // used again, so block 1 is now the oldest
        cache.store(key(16), block)
        assertTrue(cache.cachedBlock(key(0)) != null)
        assertNull(cache.cachedBlock(key(1)))
        // A cached block cannot be claimed for fetching, and an uncached block can be claimed only
        // once.
        assertFalse(cache.beginFetch(key(0)))
        assertTrue(cache.beginFetch(key(20)))
        assertFalse(cache.beginFetch(key(20)))
        // Clearing connection c also drops the claim on block 20, so storing that block is
        // refused.
        cache.clearWhere { it == "c" }
        assertFalse(cache.storeIfClaimed(key(20), block))
        assertTrue(cache.beginFetch(key(21, "d")))
        assertTrue(cache.storeIfClaimed(key(21, "d"), block))
        // Storing completed the claim, so there is nothing left to cancel.
        assertFalse(cache.cancelFetch(key(21, "d")))
    }

    @Test
    fun connectionKeysBelongOnlyToTheirShare() {
        val key = StreamConnectionKeys.connectionKey("h", 445, "a", "u", "p")
        assertTrue(StreamConnectionKeys.belongsToShare(key, "h", 445, "a"))
        assertFalse(StreamConnectionKeys.belongsToShare(key, "h", 446, "a"))
        // A share named "a#b" does not make its key match share "a".
        assertFalse(StreamConnectionKeys.belongsToShare(StreamConnectionKeys.connectionKey("h", 445, "a#b", null, null), "h", 445, "a"))
        // The password is part of the key.
        assertNotEquals(key, StreamConnectionKeys.connectionKey("h", 445, "a", "u", "q"))
    }
}
