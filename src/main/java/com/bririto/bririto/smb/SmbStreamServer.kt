/*
 * Serves files from SMB shares over a loopback HTTP server so a media player can fetch them by
 * URL. getStreamUrl registers StreamParams with the handle registry and builds a URL from the
 * handle and path, and serve resolves the request path back to those params. A HEAD request gets
 * the size, a GET without a range gets a full streamed 200, and a GET with a range gets a 206
 * assembled from fixed-size blocks in the block cache. Missing blocks are read over one opened SMB
 * handle and stored, and the following block is prefetched on a single background thread. SMB
 * connections are cached per connection key, shared by concurrent requests, and replaced at most
 * once per open when they look stale.
 */
package com.bririto.bririto.smb

import android.util.Log

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import com.bririto.bririto.smb.models.StreamConnectionKeys
import com.bririto.bririto.smb.models.StreamParams

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Local HTTP server on the loopback interface that streams files from SMB shares.
 */
class SmbStreamServer private constructor() : NanoHTTPD(StreamUrls.LOOPBACK_HOST, 0) {

    /**
     * Binding port 0 in the constructor lets the OS pick a free port, which listeningPort reports
     * after start.
     */
    companion object {
        private const val TAG = "SmbStreamServer"
        /**
         * Caps the bytes in one 206 response, since the whole slice is buffered in memory; a
         * request for bytes=0- on a 100 MiB file returns bytes 0 to 8388607 only.
         */
        private const val MAX_CHUNK_SIZE = 8 * 1024 * 1024L

        // Size of one block-cache unit
        private const val BLOCK_SIZE = SmbBlockCache.BLOCK_SIZE

        /**
         * Read without a lock on the fast path of getInstance, so volatile makes a published
         * instance visible to every thread.
         */
        @Volatile
        private var instance: SmbStreamServer? = null
        
        /**
         * Shared by every SMBClient that createNewConnection builds, so all cached connections use
         * the same timeouts.
         */
        private val smbConfig = SmbConfig.builder()
            .withTimeout(30, TimeUnit.SECONDS)
            .withReadTimeout(60, TimeUnit.SECONDS)
            .withWriteTimeout(60, TimeUnit.SECONDS)
            .withSoTimeout(30, TimeUnit.SECONDS)
            .build()

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads that
         * both saw null from building two servers.
         */
        fun getInstance(): SmbStreamServer {
            return instance ?: synchronized(this) {
                instance ?: SmbStreamServer().also { instance = it }
            }
        }

        /**
         * Keyed by the lowercase extension without its dot, as getMimeType extracts it.
         */
        private val mimeTypes = mapOf(
            "mp4" to "video/mp4",
            "m4v" to "video/x-m4v",
            "mkv" to "video/x-matroska",
            "avi" to "video/x-msvideo",
            "mov" to "video/quicktime",
            "wmv" to "video/x-ms-wmv",
            "flv" to "video/x-flv",
            "webm" to "video/webm",
            "ts" to "video/mp2t",
            "m2ts" to "video/mp2t",
            "mts" to "video/mp2t",
            "mpg" to "video/mpeg",
            "mpeg" to "video/mpeg",
            "vob" to "video/mpeg",
            "3gp" to "video/3gpp",
            "ogv" to "video/ogg",
            "asf" to "video/x-ms-asf",
            "mp3" to "audio/mpeg",
            "m4a" to "audio/x-m4a",
            "aac" to "audio/aac",
            "flac" to "audio/flac",
            "wav" to "audio/wav",
            "ogg" to "audio/ogg",
            "wma" to "audio/x-ms-wma"
        )
    }

    // Cached SMB connections for reuse
    private val connections = ConcurrentHashMap<String, StreamConnection>()
    /**
     * Maps the handle inside each URL back to its StreamParams; serve answers 404 for paths it
     * cannot resolve.
     */
    private val streamHandles = StreamHandleRegistry()
    /**
     * Holds blocks keyed by connection key, normalized path and block index, as well as the known
     * file sizes and prefetch claims.
     */
    private val blockCache = SmbBlockCache()
    /**
     * One thread, so prefetches run one at a time in submission order and never compete with each
     * other for the share.
     */
    private val prefetchExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set after a successful start and cleared by stopServer; the health checks require both this
     * and isAlive.
     */
    private val ready = AtomicBoolean(false)

    // Retry configuration
    private val startRetryCount = AtomicInteger(0)
    /**
     * Read only by startWithRetry, which makes at most this many start attempts.
     */
    private val maxStartRetries = 5
    private val startRetryDelayMs = 1000L

    /**
     * Check if the server is running and ready.
     */
    fun isReady(): Boolean = ready.get()

    /**
     * Get the listening port.
     */
    fun getPort(): Int = listeningPort

    /**
     * Start the HTTP server.
     * @return true if started successfully, false otherwise
     */
    fun startServer(): Boolean {
        // start(5000, false) sets a 5000 ms socket read timeout and runs NanoHTTPD on non-daemon
        // threads. An already running server also counts as success.
        return try {
            if (!isAlive) {
                start(5000, false)
                ready.set(true)
                Log.d(TAG, "Server started on port $listeningPort")
                true
            } else {
                Log.d(TAG, "Server already running on port $listeningPort")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start server: ${e.message}")
            false
        }
    }
    
    /**
     * Start server with retry logic.
     * @param callback Called with the result (true if started, false if failed)
     */
    fun startWithRetry(callback: (Boolean) -> Unit) {
        // Runs on its own thread so the one-second sleeps never block the caller, and the callback
        // is invoked on that thread. Each failure sleeps before the next try, so five failures
        // take about five seconds before the callback gets false.
        Thread {
            var success = false
            var attempts = 0
            
            while (!success && attempts < maxStartRetries) {
                success = startServer()
                
                if (!success) {
                    attempts++
                    Log.d(TAG, "Retry $attempts/$maxStartRetries in ${startRetryDelayMs}ms")
                    Thread.sleep(startRetryDelayMs)
                }
            }
            
            // Records the number of failed attempts, which is 0 when the first start succeeded.
            startRetryCount.set(attempts)
            callback(success)
        }.start()
    }
    
    /**
     * Stop the HTTP server and release resources.
     */
    fun stopServer() {
        Log.d(TAG, "Stopping server")
        // The HTTP side stops before the connections are closed, so requests are no longer
        // accepted while their SMB sessions are being torn down.
        stop()
        ready.set(false)
        clearCachedConnections()
    }
    
    /**
     * Restart the server.
     * @return The new port number, or 0 if restart failed
     */
    fun restartServer(): Int {
        Log.d(TAG, "Restarting server...")
        stopServer()
        // Because the server binds port 0, the port returned after a restart can differ from the
        // one used before.
        Thread.sleep(100)
        return if (startServer()) {
            Log.d(TAG, "Server restarted on port $listeningPort")
            listeningPort
        } else {
            Log.e(TAG, "Failed to restart server")
            0
        }
    }
    
    /**
     * Ensure the server is running, restart if needed.
     * @return true if server is healthy, false otherwise
     */
    fun ensureHealthy(): Boolean {
        // A server that is alive but was never marked ready still counts as unhealthy and is
        // restarted.
        if (isAlive && ready.get()) {
            return true
        }
        
        Log.d(TAG, "Server not healthy, attempting restart...")
        return restartServer() > 0
    }
    
    /**
     * Full health check and restart result.
     * @return Map with 'healthy', 'port', and 'restarted' keys
     */
    fun ensureHealthyReport(): Map<String, Any> {
        // The state is captured before any restart, so "restarted" is true only when a restart was
        // needed and it succeeded.
        val wasRunning = isAlive && ready.get()
        val healthy = if (wasRunning) true else ensureHealthy()
        
        return mapOf(
            "healthy" to healthy,
            "port" to if (healthy) listeningPort else 0,
            "restarted" to (!wasRunning && healthy)
        )
    }
    
    /**
     * Clear all cached SMB connections and cached blocks.
     */
    fun clearCachedConnections() {
        // Removes entries one key at a time from a snapshot, so each connection is closed by
        // exactly one remover. The close runs on a background thread, so this call does not wait
        // on the network.
        Log.d(TAG, "Clearing ${connections.size} cached connections")
        for (key in connections.keys.toList()) {
            connections.remove(key)?.let {
                Log.d(TAG, "Closing connection: $key")
                it.closeInBackground()
            }
        }
        blockCache.clear()
    }

    /**
     * Drop the cached SMB connections (and their blocks) that belong to a
     * single share.
     */
    fun releaseConnection(host: String, port: Int, share: String) {
        // The same predicate selects both the connections and the cached blocks, so a share's
        // blocks go away together with its sessions.
        val belongsToShare = { key: String ->
            StreamConnectionKeys.belongsToShare(key, host, port, share)
        }
        val released = connections.keys.filter { belongsToShare(it) }
        if (released.isEmpty()) {
            Log.d(TAG, "releaseConnection: no cached connection for ${StreamConnectionKeys.shareKey(host, port, share)}")
        }
        for (key in released) {
            connections.remove(key)?.let {
                Log.d(TAG, "releaseConnection: closing $key")
                // Unlike clearCachedConnections, this closes synchronously on the caller's thread.
                it.close()
            }
        }
        blockCache.clearWhere(belongsToShare)
    }

    /**
     * Pairs a client with its connected disk share so both can be closed together.
     */
    private data class StreamConnection(
        val client: SMBClient,
        val share: DiskShare,
        val createdAt: Long = System.currentTimeMillis()
    ) {
        fun close() {
            // Each close is attempted on its own, so a failure while closing the share still lets
            // the client close.
            try { share.close() } catch (_: Exception) {}
            try { client.close() } catch (_: Exception) {}
        }

        fun closeInBackground() {
            // The thread is a daemon so a slow network close cannot keep the process alive.
            Thread({ close() }, "smb-stream-close").apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Get stream URL from SMB parameters.
     * @return The localhost URL, or null if the server could not be started
     */
    fun getStreamUrl(params: StreamParams): String? {
        // Starts the server on demand. Returns null only when the server is down and cannot be
        // started; otherwise it registers the params and builds a URL on the current port.
        if (!isAlive && !startServer()) return null
        
        val handle = streamHandles.register(params)
        return StreamUrls.url(listeningPort, handle, params.path)
    }
    
    /**
     * Get stream URL asynchronously with proper startup handling.
     * @param params SMB connection parameters
     * @param callback Called with the URL (or null on failure)
     */
    fun getStreamUrlAsync(params: StreamParams, callback: (String?) -> Unit) {
        Log.d(TAG, "getStreamUrlAsync: isAlive=$isAlive, isReady=${isReady()}, port=$listeningPort")
        
        // If server is already running, return immediately
        if (isAlive) {
            val url = getStreamUrl(params)
            Log.d(TAG, "Server running, returning URL: ${url?.let { StreamUrls.redactForLog(it) }}")
            callback(url)
            return
        }
        
        // Server not running - start with retry
        Log.d(TAG, "Server not running, starting with retry...")
        startWithRetry { started ->
            if (started) {
                val url = getStreamUrl(params)
                Log.d(TAG, "Startup success, returning URL: ${url?.let { StreamUrls.redactForLog(it) }}")
                callback(url)
            } else {
                Log.d(TAG, "Startup failed")
                callback(null)
            }
        }
    }

    /**
     * NanoHTTPD calls this on its request threads, so it can run concurrently with itself and with
     * prefetches. An unknown handle is rejected before any SMB work is done.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method
        Log.d(TAG, "Request: $method ${StreamUrls.redactForLog(uri)}")

        val params = streamHandles.resolvePath(uri)
        if (params == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        }

        return when (method) {
            Method.HEAD -> handleHeadRequest(params)
            Method.GET -> handleGetRequest(session, params)
            else -> newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed")
        }
    }

    /**
     * Opens the file only to learn its size, closes it at once, and answers with an empty body
     * whose Content-Length header carries the real size.
     */
    private fun handleHeadRequest(params: StreamParams): Response {
        try {
            val (smbFile, fileSize) = openSmbFile(params)
            
            smbFile.close()

            val mimeType = getMimeType(params.path)
            val response = newFixedLengthResponse(Response.Status.OK, mimeType, "")
            response.addHeader("Content-Length", fileSize.toString())
            response.addHeader("Accept-Ranges", "bytes")
            
            return response
        } catch (e: Exception) {
            Log.e(TAG, "HEAD request failed: ${e.message}")
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                e.message
            )
        }
    }

    /**
     * Finds the file size, parses the Range header, reads the covered blocks from the cache or the
     * share, slices out the requested bytes and then schedules a prefetch of the next block.
     */
    private fun handleGetRequest(session: IHTTPSession, params: StreamParams): Response {
        try {
            val connectionKey = params.connectionKey
            val normalizedPath = params.normalizedPath

            // A cached size spares an SMB open for every chunk of a sequential playback. A size of
            // 0 is never cached, so an empty file is queried again on each request and answered
            // with 500.
            val cachedFileSize = blockCache.cachedFileSize(connectionKey, normalizedPath)
            var fileSize = cachedFileSize ?: 0L

            if (fileSize <= 0L) {
                val (file, openedSize) = openSmbFile(params)
                fileSize = openedSize
                try { file.close() } catch (_: Exception) {}
                if (fileSize > 0L) {
                    blockCache.setFileSize(connectionKey, normalizedPath, fileSize)
                }
            }
            if (fileSize <= 0L) {
                return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    "text/plain",
                    "Zero file size"
                )
            }

            val maxByte = fileSize - 1
            val rangeHeader = session.headers["range"]

            var startByte = 0L
            var endByte = maxByte

            // Examples with a 1000-byte file: "bytes=100-199" gives 100 to 199, "bytes=500-" gives
            // 500 to 999, and "bytes=-300" gives 700 to 999. In "bytes=0-1,5-9" the second part
            // "1,5" does not parse, so the end becomes 999.
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                val rangePart = rangeHeader.removePrefix("bytes=")
                val parts = rangePart.split("-")
                // An unparsable start becomes 0, and so does a missing one unless a suffix length
                // follows. An unparsable end falls back to the last byte.
                startByte = if (parts.isNotEmpty() && parts[0].isNotEmpty()) {
                    parts[0].toLongOrNull() ?: 0L
                } else 0L
                if (parts.size > 1 && parts[1].isNotEmpty()) {
                    endByte = parts[1].toLongOrNull() ?: maxByte
                }
                // A suffix range "bytes=-N" asks for the last N bytes.
                if (parts[0].isEmpty() && parts.size > 1) parts[1].toLongOrNull()?.let {
                    startByte = fileSize - it
                    endByte = maxByte
                }
            } else {
                // Without a byte range the whole file is the answer: a 200 streamed from the
                // share, which closes the file when the response is done.
                val (file, _) = openSmbFile(params)
                // NanoHTTPD closes the body once the response is sent, and this override then also
                // closes the SMB handle, even when super.close throws.
                val body = object : FilterInputStream(file.inputStream) {
                    override fun close() = try { super.close() } finally { file.close() }
                }
                return newFixedLengthResponse(Response.Status.OK, getMimeType(params.path), body, fileSize)
                    .apply { addHeader("Accept-Ranges", "bytes") }
            }

            // Sanitize ranges
            startByte = startByte.coerceIn(0, maxByte)
            // Out-of-range values are clamped, never rejected: with a 1000-byte file, a start of
            // 2000 becomes 999 and the response holds only the last byte.
            endByte = endByte.coerceIn(startByte, maxByte)

            // Limit chunk size
            val maxAllowedEnd = startByte + MAX_CHUNK_SIZE - 1
            // Example: a start of 0 with an end of 20000000 is cut to 8388607.
            if (endByte > maxAllowedEnd) endByte = maxAllowedEnd

            val chunkSize = endByte - startByte + 1
            Log.d(TAG, "Range: $startByte-$endByte of $fileSize (chunk: $chunkSize bytes)")

            // A range from byte 10 to byte 3*BLOCK_SIZE+5 spans blocks 0 through 3, and blocks 0
            // and 3 are only partly used.
            val firstBlock = startByte / BLOCK_SIZE
            val lastBlock = endByte / BLOCK_SIZE

            val blockBytes = HashMap<Long, ByteArray>()
            val missing = ArrayList<Long>()
            for (blockIndex in firstBlock..lastBlock) {
                val cached = blockCache.cachedBlock(
                    SmbBlockCache.BlockKey(connectionKey, normalizedPath, blockIndex)
                )
                if (cached != null) blockBytes[blockIndex] = cached else missing.add(blockIndex)
            }
            if (missing.isNotEmpty()) {
                // When any missing block fails to read, the request gets a 500 and none of the
                // fetched blocks are stored.
                val fetched = fetchBlocks(params, missing, fileSize) ?: return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    "text/plain",
                    "Read error"
                )
                // Fetched blocks are stored before the slice is built, so the next request for the
                // same area reads them from the cache.
                for ((blockIndex, bytes) in fetched) {
                    blockCache.store(
                        SmbBlockCache.BlockKey(connectionKey, normalizedPath, blockIndex),
                        bytes
                    )
                    blockBytes[blockIndex] = bytes
                }
            }

            // Assemble the slice the player asked for from the block-aligned bytes.
            val out = ByteArrayOutputStream(chunkSize.toInt())
            for (blockIndex in firstBlock..lastBlock) {
                val bytes = blockBytes[blockIndex] ?: return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    "text/plain",
                    "Missing block"
                )
                // Block k covers file bytes from k*BLOCK_SIZE up to k*BLOCK_SIZE plus its length.
                // The slice written is that block's overlap with the requested range, and a short
                // block limits endExclusive through bytes.size.
                val blockOffset = blockIndex * BLOCK_SIZE
                val start = maxOf(startByte, blockOffset)
                val endExclusive = minOf(endByte + 1, blockOffset + bytes.size)
                // The overlap is empty when a short read left a block with fewer bytes than the
                // range reaches into it.
                if (endExclusive > start) {
                    out.write(
                        bytes,
                        (start - blockOffset).toInt(),
                        (endExclusive - start).toInt()
                    )
                }
            }

            // Sequential playback keeps asking for the next chunk: have it warm
            // before the player does.
            val buffer = out.toByteArray()
            // Scheduled only after the reply's blocks are in hand, so the prefetch never delays
            // this response.
            schedulePrefetch(params, fileSize, lastBlock)

            val mimeType = getMimeType(params.path)
            val response = newFixedLengthResponse(
                Response.Status.PARTIAL_CONTENT,
                mimeType,
                ByteArrayInputStream(buffer),
                buffer.size.toLong()
            )
            response.addHeader("Content-Range", "bytes $startByte-${startByte + buffer.size - 1}/$fileSize")
            response.addHeader("Accept-Ranges", "bytes")

            Log.d(TAG, "Response: 206, Content-Range: bytes $startByte-${startByte + buffer.size - 1}/$fileSize")
            return response

        } catch (e: Exception) {
            Log.e(TAG, "GET request failed: ${e.message}")
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                e.message
            )
        }
    }

    /**
     * Read a set of cache blocks from the SMB share over a single opened
     * handle. Returns null when the open or the reads fail.
     */
    private fun fetchBlocks(
        params: StreamParams,
        indices: List<Long>,
        fileSize: Long
    ): Map<Long, ByteArray>? {
        // Each index maps to BLOCK_SIZE bytes at index*BLOCK_SIZE, and the last block of the file
        // is shorter. An index past end of file maps to an empty array. Any exception turns the
        // whole result into null.
        if (indices.isEmpty()) return emptyMap()
        var smbFile: File? = null
        return try {
            smbFile = openSmbFile(params).first
            val out = HashMap<Long, ByteArray>()
            for (index in indices) {
                val offset = index * BLOCK_SIZE
                if (offset >= fileSize) {
                    out[index] = ByteArray(0)
                    continue
                }
                // Example: with fileSize = 2*BLOCK_SIZE + 100, block 2 asks for 100 bytes.
                val want = minOf(BLOCK_SIZE, fileSize - offset).toInt()
                val buf = ByteArray(want)
                var totalRead = 0
                while (totalRead < want) {
                    // In smbj the arguments are buffer, file offset, buffer offset and length. The
                    // loop keeps reading until the block is full, and a read of 0 or less ends it
                    // early.
                    val read = smbFile.read(buf, offset + totalRead, totalRead, want - totalRead)
                    if (read <= 0) break
                    totalRead += read
                }
                // A short read is kept as a truncated copy and not treated as an error.
                out[index] = if (totalRead == want) buf else buf.copyOf(totalRead)
            }
            out
        } catch (e: Exception) {
            Log.e(TAG, "fetchBlocks error: ${e.message}")
            null
        } finally {
            // The handle is closed on success and on failure, since the caller only receives the
            // bytes.
            try { smbFile?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Warm the block cache with the block following [afterBlock] on the
     * single prefetch thread.
     */
    private fun schedulePrefetch(params: StreamParams, fileSize: Long, afterBlock: Long) {
        // Example: with fileSize = 3*BLOCK_SIZE the last block is 2, so a reply that ended in
        // block 2 schedules nothing.
        if (fileSize <= 0) return
        val connectionKey = params.connectionKey
        val normalizedPath = params.normalizedPath
        val lastFileBlock = (fileSize - 1) / BLOCK_SIZE
        val next = afterBlock + 1
        if (next > lastFileBlock) return
        val key = SmbBlockCache.BlockKey(connectionKey, normalizedPath, next)
        // When beginFetch refuses the claim, nothing is scheduled. Every scheduled task either
        // stores the block under its claim or cancels the claim, so a claim is released even when
        // the fetch fails.
        if (!blockCache.beginFetch(key)) return
        prefetchExecutor.execute {
            try {
                val bytes = fetchBlocks(params, listOf(next), fileSize)?.get(next)
                if (bytes != null) {
                    blockCache.storeIfClaimed(key, bytes)
                } else {
                    blockCache.cancelFetch(key)
                }
            } catch (_: Exception) {
                blockCache.cancelFetch(key)
            }
        }
    }

    /**
     * Returns an open handle and its size, and the caller must close the handle. The loop runs at
     * most twice: once on the cached or newly installed connection, and once more after a
     * stale-looking failure.
     */
    private fun openSmbFile(params: StreamParams): Pair<File, Long> {
        val connectionKey = params.connectionKey
        var streamConn = connections[connectionKey]
        var retried = false

        while (true) {
            if (streamConn == null) {
                streamConn = installNewConnection(params)
            }
            val normalizedPath = params.normalizedPath
            Log.d(TAG, "Opening file: $normalizedPath")

            var smbFile: File? = null
            try {
                // Opened read-only, sharing read access only, and failing when the file does not
                // exist or is a directory.
                smbFile = streamConn.share.openFile(
                    normalizedPath,
                    EnumSet.of(AccessMask.GENERIC_READ),
                    null,
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                    SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
                )

                // The size comes from a separate path-based query on the share, not from the
                // handle just opened.
                val fileInfo = streamConn.share.getFileInformation(normalizedPath)
                val fileSize = fileInfo.standardInformation.endOfFile
                Log.d(TAG, "File size: $fileSize")

                return Pair(smbFile, fileSize)
            } catch (e: Exception) {
                // A handle opened before the size lookup failed is closed before the retry.
                try { smbFile?.close() } catch (_: Exception) {}
                // Only one retry is allowed. A second failure, or any error that
                // isConnectionStaleError does not match, goes to the caller.
                if (retried || !isConnectionStaleError(e)) throw e
                Log.w(TAG, "Connection stale, recreating: ${e.message}")
                // Only retire THIS connection: a concurrent block fetch may
                // already have replaced the map entry with a fresh one.
                if (connections.remove(connectionKey, streamConn)) {
                    streamConn.closeInBackground()
                    blockCache.clear(connectionKey)
                }
                // Picks up whatever connection is now installed, or null, and null makes the next
                // iteration install a new one.
                streamConn = connections[connectionKey]
                retried = true
            }
        }
    }

    /**
     * Create a fresh connection and install it under the params' connection
     * key. If a concurrent caller installed one first, that one wins and the
     * duplicate is closed.
     */
    private fun installNewConnection(params: StreamParams): StreamConnection {
        // The connect happens outside any lock, so two threads can each build a connection;
        // putIfAbsent decides which one is kept.
        val connectionKey = params.connectionKey
        Log.d(TAG, "Creating new connection for: $connectionKey")
        val created = createNewConnection(params)
        val existing = connections.putIfAbsent(connectionKey, created)
        if (existing != null) {
            Log.d(TAG, "Connection for $connectionKey installed meanwhile, closing the duplicate")
            created.close()
            return existing
        }
        return created
    }

    /**
     * Connects, authenticates and opens the share in order, and any step that fails throws to the
     * caller. An empty or null username means a guest login, and a null password becomes an empty
     * one.
     */
    private fun createNewConnection(params: StreamParams): StreamConnection {
        val smbClient = SMBClient(smbConfig)
        val connection = smbClient.connect(params.host, params.port)

        val auth = if (params.username.isNullOrEmpty()) {
            AuthenticationContext.guest()
        } else {
            AuthenticationContext(
                params.username,
                (params.password ?: "").toCharArray(),
                null
            )
        }
        
        val session = connection.authenticate(auth)
        // The cast throws ClassCastException when the named share is not a disk share.
        val share = session.connectShare(params.share) as DiskShare
        
        return StreamConnection(smbClient, share)
    }

    /**
     * Matches case-insensitive substrings of the message. "connection" alone makes many errors
     * qualify, and an IllegalStateException counts whatever its message says.
     */
    private fun isConnectionStaleError(e: Exception): Boolean {
        val message = e.message?.lowercase().orEmpty()
        return message.contains("closed")
            || message.contains("disconnected")
            || message.contains("reset")
            || message.contains("broken pipe")
            || message.contains("connection")
            || e is IllegalStateException
    }

    /**
     * Takes the text after the last dot, so "Movie.MKV" maps to video/x-matroska, while a path
     * without a dot or with an unknown extension gets application/octet-stream.
     */
    private fun getMimeType(path: String): String {
        val ext = path.substringAfterLast('.', "").lowercase()
        return mimeTypes[ext] ?: "application/octet-stream"
    }

}
