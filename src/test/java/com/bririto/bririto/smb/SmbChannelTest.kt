/*
 * Integration tests of the SMB method channel against a live Samba server whose host, port and
 * private-share password come from system properties with local defaults. Each test launches a
 * Host, connects under a connectionId, and calls channel methods whose replies are maps carrying
 * success flags. Results are checked against files written by a separate smbj client and, for
 * streaming, against plain HTTP requests to the local stream server. Test paths start with a
 * random name so runs do not collide, and the file tests delete their directory at the end.
 */
package com.bririto.bririto.smb

import com.bririto.bririto.Host
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

/** Against the Samba server that scripts/samba.sh starts (-Dsmb.host, -Dsmb.port). */
@RunWith(RobolectricTestRunner::class)
class SmbChannelTest {
    private val ch = "com.bririto.smb_client"
    private val host = System.getProperty("smb.host", "127.0.0.1")
    private val port = System.getProperty("smb.port", "4445").toInt()
    private val guest = mapOf("host" to host, "port" to port, "share" to "public")
    /**
     * A random name below 2^30 per test instance, such as "/t12345", so repeated or concurrent
     * runs use distinct paths on the shared public share.
     */
    private val dir = "/t" + Random.nextInt(1 shl 30)

    /** Puts a file on the public share the way another client would. */
    private fun upload(path: String, bytes: ByteArray) {
        // Writes through its own guest connection, bypassing the plugin, so tests see files made
        // by another client. FILE_OVERWRITE_IF creates or replaces the file, and the leading slash
        // is trimmed to make the path share-relative.
        SMBClient().use { client ->
            client.connect(host, port).use { conn ->
                val share = conn.authenticate(AuthenticationContext.guest()).connectShare("public") as DiskShare
                share.openFile(
                    path.trimStart('/'), setOf(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OVERWRITE_IF, null,
                ).use { f -> f.outputStream.use { it.write(bytes) } }
            }
        }
    }

    /** The established client sockets to the SMB server, as the kernel lists them. */
    private fun openSockets() = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { java.io.File(it).readLines().drop(1) }
        .map { it.trim().split(Regex("\\s+")) }.count { it[2].endsWith(":%04X".format(port)) && it[3] == "01" }

    /**
     * Calls an SMB channel method through Host.ok and returns its result map.
     */
    private fun Host.smb(method: String, args: Map<String, Any?>): Map<String, Any?> = ok(ch, method, args)

    /**
     * Opens the guest connection, under id c1 by default, and asserts that it succeeded.
     */
    private fun Host.connect(id: String = "c1") =
        assertEquals(true, smb("connect", guest + mapOf("connectionId" to id))["success"])

    @Test
    fun connectionJobs() {
        val h = Host.launch()
        val ok = h.smb("testConnection", guest)
        assertEquals(true, ok["success"])
        assertTrue((ok["serverInfo"] as Map<*, *>).isNotEmpty())
        // A missing share is reported inside the reply as success false with an error, not as a
        // channel error.
        val missing = h.smb("testConnection", guest + mapOf("share" to "nope"))
        assertEquals(false, missing["success"])
        assertTrue(missing["error"] != null)
        @Suppress("UNCHECKED_CAST")
        val shares = (h.smb("listShares", mapOf("host" to host, "port" to port))["shares"] as List<Map<String, Any?>>)
            .map { it["name"] as String }
        // Listing shows both shares and hides administrative shares whose names end in "$".
        assertTrue(shares.toString(), shares.containsAll(listOf("public", "private")) && shares.none { it.endsWith("$") })
        // A refused connect closes the connection it opened.
        val open = openSockets()
        assertEquals("CONNECTION_FAILED", h.call(ch, "connect", guest + mapOf("connectionId" to "x", "share" to "nope")).code)
        openSockets().let { assertTrue("$open before, $it after", it <= open) }
        h.connect()
        // A named user on the private share, with the password from smb.password.
        val user = mapOf("connectionId" to "u1", "host" to host, "port" to port, "share" to "private",
            "username" to "bririto", "password" to System.getProperty("smb.password", "bririto-pass"))
        assertEquals(true, h.smb("connect", user)["success"])
        assertEquals(true, h.smb("disconnect", mapOf("connectionId" to "u1"))["success"])
        // connect with only a connectionId fails as INVALID_ARGS.
        assertEquals("INVALID_ARGS", h.call(ch, "connect", mapOf("connectionId" to "x")).code)
    }

    @Test
    fun fileJobs() {
        val h = Host.launch()
        h.connect()
        // Local helper that adds connectionId c1 to every call.
        fun call(method: String, vararg args: Pair<String, Any?>) = h.smb(method, mapOf("connectionId" to "c1", *args))
        assertEquals(true, call("createDirectory", "path" to dir)["success"])
        upload("$dir/a.bin", ByteArray(1000) { 1 })
        @Suppress("UNCHECKED_CAST")
        val items = call("listDirectory", "path" to dir)["items"] as List<Map<String, Any?>>
        assertEquals(listOf("a.bin"), items.map { it["name"] })
        // Items carry the full path, the size as a Long, and modifiedAt as a string ending in Z.
        assertEquals("$dir/a.bin", items[0]["path"])
        assertEquals(1000L, items[0]["size"])
        assertTrue(items[0]["modifiedAt"].toString().endsWith("Z"))
        assertEquals(true, call("exists", "path" to "$dir/a.bin")["exists"])
        // exists on a missing path still succeeds and reports false.
        assertEquals(mapOf("success" to true, "exists" to false), call("exists", "path" to "$dir/none"))
        assertEquals(true, call("copyItem", "sourcePath" to "$dir/a.bin", "targetPath" to "$dir/b.bin")["success"])
        call("createDirectory", "path" to "$dir/sub")
        upload("$dir/sub/c.bin", ByteArray(10))
        // A directory copy needs recursive true; the copied file must then exist under the new
        // name.
        assertEquals(true, call("copyItem", "sourcePath" to "$dir/sub", "targetPath" to "$dir/sub2", "recursive" to true)["success"])
        assertEquals(true, call("exists", "path" to "$dir/sub2/c.bin")["exists"])
        assertEquals(true, call("moveItem", "sourcePath" to "$dir/b.bin", "targetPath" to "$dir/sub2/b.bin")["success"])
        assertEquals(false, call("exists", "path" to "$dir/b.bin")["exists"])
        @Suppress("UNCHECKED_CAST")
        val sub2 = call("listDirectory", "path" to "$dir/sub2")["items"] as List<Map<String, Any?>>
        assertEquals(setOf("b.bin", "c.bin"), sub2.map { it["name"] }.toSet())
        // deleteItem removes a directory together with its contents.
        assertEquals(true, call("deleteItem", "path" to dir)["success"])
        assertEquals(false, call("exists", "path" to dir)["exists"])
        val failed = call("deleteItem", "path" to "$dir/gone")
        assertEquals(false, failed["success"])
        // A missing path fails inside the reply with errorCode notFound.
        assertEquals("notFound", failed["errorCode"])
    }

    @Test
    fun folderRenameAndRefusedCopy() {
        val h = Host.launch()
        h.connect()
        fun call(method: String, vararg args: Pair<String, Any?>) = h.smb(method, mapOf("connectionId" to "c1", *args))
        call("createDirectory", "path" to dir)
        call("createDirectory", "path" to "$dir/docs")
        upload("$dir/docs/n.txt", ByteArray(5) { 2 })
        // Moving a folder renames it and keeps its contents.
        assertEquals(true, call("moveItem", "sourcePath" to "$dir/docs", "targetPath" to "$dir/docs-renamed")["success"])
        assertEquals(false, call("exists", "path" to "$dir/docs")["exists"])
        @Suppress("UNCHECKED_CAST")
        val moved = call("listDirectory", "path" to "$dir/docs-renamed")["items"] as List<Map<String, Any?>>
        assertEquals(listOf("n.txt"), moved.map { it["name"] })

        upload("$dir/a.txt", ByteArray(3) { 7 })
        upload("$dir/b.txt", ByteArray(4) { 9 })
        // Copying onto an existing file is refused, and the sizes below show b.txt still at 4
        // bytes, so it was not overwritten.
        assertEquals(false, call("copyItem", "sourcePath" to "$dir/a.txt", "targetPath" to "$dir/b.txt")["success"])
        assertEquals(true, call("moveItem", "sourcePath" to "$dir/a.txt", "targetPath" to "$dir/a-renamed.txt")["success"])
        @Suppress("UNCHECKED_CAST")
        val sizes = (call("listDirectory", "path" to dir)["items"] as List<Map<String, Any?>>).associate { it["name"] to it["size"] }
        // The directory's own size is taken from the listing, since its value is not under test.
        assertEquals(mapOf("docs-renamed" to sizes["docs-renamed"], "a-renamed.txt" to 3L, "b.txt" to 4L), sizes)
        call("deleteItem", "path" to dir)
    }

    /**
     * Reads the body from errorStream for status 400 and above, and uses an empty body when there
     * is no stream. The null header key (the status line) is dropped, and only the first value of
     * each header is kept.
     */
    private fun http(url: String, method: String = "GET", range: String? = null): Triple<Int, Map<String, String>, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        range?.let { c.setRequestProperty("Range", it) }
        val body = (if (c.responseCode >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
        val headers = c.headerFields.filterKeys { it != null }.mapValues { it.value.first() }
        return Triple(c.responseCode, headers, body)
    }

    @Test
    fun streamJobs() {
        val h = Host.launch()
        // Seeded data keeps runs repeatable; 9 MiB + 123 bytes covers two full 4 MiB spans and
        // ends partway through a third.
        val data = Random(7).nextBytes(9 * 1024 * 1024 + 123)
        upload("$dir-movie.mkv", data)
        fun url() = h.smb("getStreamUrl", guest + mapOf("path" to "$dir-movie.mkv"))["url"] as String
        val url = url()
        // The URL is loopback with a port, an opaque handle, and the source file's extension.
        assertTrue(url, Regex("http://127\\.0\\.0\\.1:\\d+/stream/[^/]+\\.mkv").matches(url))
        // HEAD reports the full length without a body.
        assertEquals(data.size.toString(), http(url, "HEAD").second["Content-Length"])
        val (wholeCode, _, whole) = http(url)
        assertEquals(200, wholeCode)
        assertArrayEquals(data, whole)
        val block = 4 * 1024 * 1024
        // 20 bytes across the 4 MiB boundary, 4194294 to 4194313, must come back as 206 with an
        // exact Content-Range and the matching bytes.
        val (code, headers, body) = http(url, range = "bytes=${block - 10}-${block + 9}")
        assertEquals(206, code)
        assertEquals("bytes ${block - 10}-${block + 9}/${data.size}", headers["Content-Range"])
        assertArrayEquals(data.copyOfRange(block - 10, block + 10), body)
        // An open-ended range returns the last 100 bytes.
        assertArrayEquals(data.copyOfRange(data.size - 100, data.size), http(url, range = "bytes=${data.size - 100}-").third)
        // Swapping the handle for an unknown one gives 404.
        assertEquals(404, http(url.replace(Regex("/stream/[^.]+"), "/stream/unknown")).first)

        val status = h.smb("getStreamServerStatus", emptyMap())
        assertEquals(true, status["isReady"])
        // A healthy server reports its port and is not restarted.
        assertEquals(mapOf("healthy" to true, "port" to status["port"], "restarted" to false), h.smb("ensureServerHealthy", emptyMap()))
        val restarted = h.smb("restartStreamServer", emptyMap())
        assertEquals(true, restarted["success"])
        // A restart binds a new port, and the status then reports that port.
        assertNotEquals(status["port"], restarted["port"])
        assertEquals(restarted["port"], h.smb("getStreamServerStatus", emptyMap())["port"])
        assertEquals(true, h.smb("releaseStreamConnection", guest)["success"])
        assertEquals(true, h.smb("clearCachedConnections", emptyMap())["success"])
        // After releasing and clearing cached connections, a fresh URL on the new port still
        // serves the file.
        val again = url()
        assertTrue(again.contains(":${restarted["port"]}/"))
        assertArrayEquals(data.copyOfRange(0, 16), http(again, range = "bytes=0-15").third)
    }
}
