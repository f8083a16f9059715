/*
 * Keeps authenticated SMB share sessions open under caller-chosen ids and runs file operations on
 * them through the SMBJ library. Each outcome comes back as a Kotlin Result rather than a thrown
 * exception. connect() builds a Connection, Session and DiskShare from one shared SMBClient and
 * stores them in a concurrent map. The per-id operations look the id up first and fail with "No
 * active connection" when it is absent, while openFileForRead connects on demand. testConnection
 * and listShares open short-lived sessions that they close in finally blocks and never store.
 */
package com.bririto.bririto.smb

import android.util.Log
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2Dialect
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import com.bririto.bririto.smb.models.SmbFileItem
import com.bririto.bririto.smb.models.SmbShare
import com.bririto.bririto.smb.models.StreamParams
import com.rapid7.client.dcerpc.mssrvs.ServerService
import com.rapid7.client.dcerpc.transport.SMBTransportFactories
import java.util.Date
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Manages SMB connections using SMBJ library
 */
class SmbConnectionManager {
    /**
     * One client serves the whole manager and is built in init from the shared config. connect,
     * testConnection, listShares and on-demand connects all open their server connections through
     * it, and only close() closes it.
     */
    private val smbClient: SMBClient
    /**
     * Keyed by the caller's connectionId. At most one live SmbConnection per id, because connect()
     * closes any previous entry, also one that a concurrent connect stored meanwhile.
     */
    private val connections = ConcurrentHashMap<String, SmbConnection>()
    
    /**
     * Bundles the SMBJ objects for one id. client is the manager's shared client, so close() below
     * leaves it open. createdAt is stamped at construction and nothing in this class reads it.
     */
    data class SmbConnection(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
        val share: DiskShare,
        val createdAt: Long = System.currentTimeMillis()
    ) {
        // Closes the innermost object first: share, then session, then connection. Each step has
        // its own try, so a failure closing the share still lets the session and connection close,
        // and errors are only logged.
        fun close() {
            try { share.close() } catch (e: Exception) { Log.w(TAG, "Error closing share: ${e.message}") }
            try { session.close() } catch (e: Exception) { Log.w(TAG, "Error closing session: ${e.message}") }
            try { connection.close() } catch (e: Exception) { Log.w(TAG, "Error closing connection: ${e.message}") }
        }
    }
    
    companion object {
        private const val TAG = "SmbConnectionManager"
        
        /**
         * Lives in the companion object, so every manager uses the same settings: 30 s for the
         * general and socket timeouts, 60 s for reads and writes. Negotiation offers only the four
         * listed dialects, SMB 2.0.2 up to 3.0.2.
         */
        private val smbConfig: SmbConfig = SmbConfig.builder()
            .withTimeout(30, TimeUnit.SECONDS)
            .withReadTimeout(60, TimeUnit.SECONDS)
            .withWriteTimeout(60, TimeUnit.SECONDS)
            .withSoTimeout(30, TimeUnit.SECONDS)
            .withDialects(
                SMB2Dialect.SMB_2_0_2,
                SMB2Dialect.SMB_2_1,
                SMB2Dialect.SMB_3_0,
                SMB2Dialect.SMB_3_0_2
            )
            .build()
    }
    
    init {
        smbClient = SMBClient(smbConfig)
    }
    
    /**
     * Connect to SMB share
     */
    fun connect(
        connectionId: String,
        host: String,
        port: Int,
        share: String,
        username: String?,
        password: String?
    ): Result<SmbConnection> {
        // Declared outside the try so that a failed login or share connect closes it.
        var connection: Connection? = null
        // Any exception from connecting, authenticating or connecting the share becomes
        // Result.failure. This includes the ClassCastException the `as DiskShare` cast throws when
        // the named share is not a disk share.
        return try {
            // Logs the user name, or "guest" when it is null. The password is not logged.
            Log.d(TAG, "Connecting to $host:$port/$share as ${username ?: "guest"}")
            
            // Close existing connection if any
            connections.remove(connectionId)?.close()
            
            // Connect to SMB server
            connection = smbClient.connect(host, port)
            
            // Authenticate
            val authContext = if (!username.isNullOrEmpty()) {
                // A non-empty user name is sent with a null domain. A null password becomes an
                // empty char array, so login is still attempted rather than failing locally.
                AuthenticationContext(username, password?.toCharArray() ?: CharArray(0), null)
            } else {
                // A null or empty user name falls back to a guest login, and any password given is
                // ignored.
                AuthenticationContext.guest()
            }
            
            // Throws on rejected credentials. The catch below then closes the raw connection,
            // because no session exists yet to close.
            val session = connection.authenticate(authContext)
            
            // Connect to share
            val diskShare = session.connectShare(share) as DiskShare
            
            val smbConnection = SmbConnection(
                client = smbClient,
                connection = connection,
                session = session,
                share = diskShare
            )
            
            // Stored only after the share connect succeeds, so a failed connect leaves no entry
            // under this id. An entry that a concurrent connect stored meanwhile is closed.
            connections.put(connectionId, smbConnection)?.close()
            // The old entry for this id was already closed at the top, so a failed reconnect
            // leaves the id with no connection at all rather than the previous one.
            Log.d(TAG, "Connected successfully: $connectionId")
            
            // The returned object is the same instance held in the map, so closing it from outside
            // leaves a dead entry under the id.
            Result.success(smbConnection)
        } catch (e: Exception) {
            Log.e(TAG, "Connection failed: ${e.message}")
            // Close errors are swallowed so that the original exception e is the one reported.
            try { connection?.close() } catch (_: Exception) {}
            Result.failure(e)
        }
    }
    
    /**
     * Disconnect from SMB share
     */
    fun disconnect(connectionId: String) {
        // An unknown id does nothing. Afterwards, every per-id operation fails with "No active
        // connection" until connect is called again.
        connections.remove(connectionId)?.let { connection ->
            Log.d(TAG, "Disconnecting: $connectionId")
            connection.close()
        }
    }
    
    /**
     * Get connection by ID
     */
    fun getConnection(connectionId: String): SmbConnection? {
        // Returns the stored entry without checking that the server is still reachable.
        return connections[connectionId]
    }
    
    /**
     * Test connection without keeping it open
     */
    fun testConnection(
        host: String,
        port: Int,
        share: String,
        username: String?,
        password: String?
    ): Result<Map<String, String>> {
        // Held as nullable vars so the finally block closes exactly the objects that were opened
        // before any failure.
        var connection: Connection? = null
        var session: Session? = null
        var diskShare: DiskShare? = null
        
        return try {
            Log.d(TAG, "Testing connection to $host:$port/$share")
            
            connection = smbClient.connect(host, port)
            
            // Uses the same credential rule as connect: a non-empty user name means a credentialed
            // login, anything else means guest.
            val authContext = if (!username.isNullOrEmpty()) {
                AuthenticationContext(username, password?.toCharArray() ?: CharArray(0), null)
            } else {
                AuthenticationContext.guest()
            }
            
            session = connection.authenticate(authContext)
            // Connecting the share, not just logging in, is what proves the share name and access
            // rights. A non-disk share fails the cast here.
            diskShare = session.connectShare(share) as DiskShare
            
            // Every value is an input or a constant. "protocol" is a fixed string, not the dialect
            // actually negotiated.
            val result = mapOf(
                "host" to host,
                "share" to share,
                "protocol" to "SMB2/3"
            )
            
            Log.d(TAG, "Test connection successful")
            Result.success(result)
        } catch (e: Exception) {
            Log.e(TAG, "Test connection failed: ${e.message}")
            Result.failure(e)
        } finally {
            // Clean up test connection
            diskShare?.close()
            session?.close()
            connection?.close()
        }
    }
    
    /**
     * List available shares on the SMB server using RPC enumeration
     */
    fun listShares(
        host: String,
        port: Int,
        username: String?,
        password: String?
    ): Result<List<SmbShare>> {
        // No share is connected here; only the session is needed for the RPC call and the share
        // probes.
        var connection: Connection? = null
        var session: Session? = null
        
        return try {
            Log.d(TAG, "Listing shares on $host:$port using RPC")
            
            connection = smbClient.connect(host, port)
            
            val authContext = if (!username.isNullOrEmpty()) {
                AuthenticationContext(username, password?.toCharArray() ?: CharArray(0), null)
            } else {
                AuthenticationContext.guest()
            }
            
            session = connection.authenticate(authContext)
            
            val shares = mutableListOf<SmbShare>()
            
            // Try RPC enumeration
            try {
                // Binds the server service over a transport built on this session and asks for the
                // level-0 share list, from which only netName is read.
                val transport = SMBTransportFactories.SRVSVC.getTransport(session)
                val serverService = ServerService(transport)
                val shareInfos = serverService.shares0
                
                for (shareInfo in shareInfos) {
                    val shareName = shareInfo.netName
                    // Skip admin shares (ending with $)
                    if (!shareName.endsWith("$")) {
                        // The second field is always left empty, both for RPC results and for
                        // probed names.
                        shares.add(SmbShare(shareName, ""))
                        Log.d(TAG, "Found share via RPC: $shareName")
                    }
                }
                
                Log.d(TAG, "RPC enumeration found ${shares.size} shares")
            } catch (e: Exception) {
                Log.e(TAG, "RPC share enumeration failed: ${e.message}")
                Log.e(TAG, "RPC error stack trace:", e)
                
                // Fallback: Try common share names
                val commonShares = listOf(
                    "public", "Public", "shared", "Shared", "media", "Media", 
                    "videos", "Videos", "movies", "Movies", "music", "Music",
                    "photos", "Photos", "documents", "Documents", "downloads", "Downloads",
                    "home", "Home", "data", "Data", "share", "Share", "nas", "NAS",
                    "backup", "Backup", "files", "Files", "storage", "Storage",
                    "homes", "Homes", "Multimedia", "multimedia"
                )
                
                // Prevents duplicate names when the server matches names case-insensitively. For
                // example, if "public" connects, "Public" is never probed and the list holds
                // "public" once.
                val foundNames = mutableSetOf<String>()
                
                for (shareName in commonShares) {
                    // Skip if we already found this (case-insensitive)
                    if (foundNames.any { it.equals(shareName, ignoreCase = true) }) {
                        continue
                    }
                    
                    try {
                        // connectShare throws for missing or forbidden shares, which the catch
                        // below ignores. `as?` turns a non-disk share into null, so such shares
                        // are silently left out.
                        val testShare = session.connectShare(shareName) as? DiskShare
                        if (testShare != null) {
                            // Each probe share is closed at once, and only its name is kept.
                            testShare.close()
                            foundNames.add(shareName)
                            shares.add(SmbShare(shareName, ""))
                            Log.d(TAG, "Found share via fallback: $shareName")
                        }
                    } catch (e: Exception) {
                        // Share doesn't exist or no access, continue
                    }
                }
            }
            
            // An empty list from either path counts as failure. This return sits inside the try,
            // so the finally block still closes the session and connection.
            if (shares.isEmpty()) {
                Log.w(TAG, "No shares found on server")
                return Result.failure(Exception("No shares found. Please specify the share name manually in Advanced Settings."))
            }
            
            Result.success(shares)
        } catch (e: Exception) {
            Log.e(TAG, "List shares failed: ${e.message}")
            Result.failure(e)
        } finally {
            // Closes the session before its connection on every exit path, including the early
            // return above.
            session?.close()
            connection?.close()
        }
    }
    
    /**
     * List directory contents
     */
    fun listDirectory(
        connectionId: String,
        path: String
    ): Result<List<SmbFileItem>> {
        // The lookup happens outside the try, so a missing id returns failure without any log
        // line.
        val connection = connections[connectionId]
            ?: return Result.failure(Exception("No active connection"))
        
        return try {
            // Normalize path
            val normalizedPath = when {
                path.isEmpty() || path == "/" -> ""
                path.startsWith("/") -> path.substring(1)
                else -> path
            }
            
            Log.d(TAG, "Listing directory: $normalizedPath")
            
            val items = mutableListOf<SmbFileItem>()
            
            for (fileInfo in connection.share.list(normalizedPath)) {
                // Skip . and .. entries
                if (fileInfo.fileName == "." || fileInfo.fileName == "..") {
                    continue
                }
                
                // A directory is detected by masking the entry's attribute bits with the directory
                // flag, without a separate request per entry.
                val isDirectory = (fileInfo.fileAttributes and 
                    FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                
                // fullPath always starts with "/", mirroring the caller's style. At the root,
                // "a.mkv" gives "/a.mkv"; under "movies" it gives "/movies/a.mkv".
                val fullPath = if (normalizedPath.isEmpty()) {
                    "/${fileInfo.fileName}"
                } else {
                    "$normalizedPath/${fileInfo.fileName}".let {
                        if (it.startsWith("/")) it else "/$it"
                    }
                }
                
                // endOfFile is passed as the size field for directories too. Both server
                // timestamps are converted to epoch milliseconds for java.util.Date.
                items.add(
                    SmbFileItem(
                        fileInfo.fileName,
                        fullPath,
                        isDirectory,
                        fileInfo.endOfFile,
                        Date(fileInfo.lastWriteTime.toEpochMillis()),
                        Date(fileInfo.creationTime.toEpochMillis())
                    )
                )
            }
            
            Log.d(TAG, "Found ${items.size} items")
            Result.success(items)
        } catch (e: Exception) {
            Log.e(TAG, "List directory failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Check if file or directory exists
     */
    fun exists(connectionId: String, path: String): Result<Boolean> {
        val connection = connections[connectionId]
            ?: return Result.failure(Exception("No active connection"))
        
        return try {
            // Unlike listDirectory, "/" is not special-cased: it loses its slash and becomes "",
            // the same result.
            val normalizedPath = if (path.startsWith("/")) path.substring(1) else path
            // folderExists is only asked when fileExists returns false, because || short-circuits.
            val exists = connection.share.fileExists(normalizedPath) || 
                         connection.share.folderExists(normalizedPath)
            Result.success(exists)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Delete file or directory
     */
    fun deleteItem(connectionId: String, path: String, recursive: Boolean): Result<Unit> {
        val connection = connections[connectionId]
            ?: return Result.failure(Exception("No active connection"))
        
        return try {
            val normalizedPath = if (path.startsWith("/")) path.substring(1) else path
            Log.d(TAG, "Deleting: $normalizedPath")
            
            val share = connection.share
            // The server's answer, not the caller, decides whether the path is a directory. A
            // missing path throws here and becomes a failure before anything is deleted.
            val fileInfo = share.getFileInformation(normalizedPath)
            val isActuallyDir = fileInfo.standardInformation.isDirectory
            
            // With recursive set, a directory has its whole tree removed. Without it, a single
            // non-recursive rmdir is attempted. A file is removed with rm whatever recursive says.
            if (isActuallyDir) {
                if (recursive) {
                    // Recursively delete directory contents
                    deleteDirectoryRecursive(share, normalizedPath)
                } else {
                    share.rmdir(normalizedPath, false)
                }
            } else {
                share.rm(normalizedPath)
            }
            
            Log.d(TAG, "Delete successful")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Delete failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Depth-first: files are removed and subdirectories recursed as they are listed, then the
     * directory itself is removed once it is empty. An exception partway stops the walk and
     * reaches deleteItem, and entries already removed stay removed.
     */
    private fun deleteDirectoryRecursive(share: DiskShare, path: String) {
        for (fileInfo in share.list(path)) {
            if (fileInfo.fileName == "." || fileInfo.fileName == "..") continue
            
            // Children are joined with "/" onto the share-relative path, so "a" containing "b.txt"
            // gives "a/b.txt".
            val fullPath = "$path/${fileInfo.fileName}"
            val isDir = (fileInfo.fileAttributes and 
                FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
            
            if (isDir) {
                deleteDirectoryRecursive(share, fullPath)
            } else {
                share.rm(fullPath)
            }
        }
        share.rmdir(path, false)
    }
    
    /**
     * Move/rename file or directory
     */
    fun moveItem(connectionId: String, sourcePath: String, targetPath: String): Result<Unit> {
        val connection = connections[connectionId]
            ?: return Result.failure(Exception("No active connection"))
        
        return try {
            // Both paths are stripped of one leading slash, as in the other path-based methods.
            val normalizedSource = if (sourcePath.startsWith("/")) sourcePath.substring(1) else sourcePath
            val normalizedTarget = if (targetPath.startsWith("/")) targetPath.substring(1) else targetPath
            
            Log.d(TAG, "Moving: $normalizedSource -> $normalizedTarget")
            
            // DELETE access is required to rename. The share flags let other open handles coexist
            // with this one.
            // open() gives a File or a Directory, so folders are renamed as well as files.
            val file = connection.share.open(
                normalizedSource,
                EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ),
                null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE),
                SMB2CreateDisposition.FILE_OPEN,
                null
            )
            
            // The handle is closed after the rename even when rename throws. The true argument
            // lets the rename replace an existing item at the target path.
            file.use {
                it.rename(normalizedTarget, true)
            }
            
            Log.d(TAG, "Move successful")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Move failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Copy file or directory
     */
    fun copyItem(
        connectionId: String, 
        sourcePath: String, 
        targetPath: String,
        recursive: Boolean
    ): Result<Unit> {
        val connection = connections[connectionId]
            ?: return Result.failure(Exception("No active connection"))
        
        return try {
            val normalizedSource = if (sourcePath.startsWith("/")) sourcePath.substring(1) else sourcePath
            val normalizedTarget = if (targetPath.startsWith("/")) targetPath.substring(1) else targetPath
            
            Log.d(TAG, "Copying: $normalizedSource -> $normalizedTarget")
            
            val share = connection.share
            // As in deleteItem, the server decides whether the source is a directory, and a
            // missing source fails here.
            val fileInfo = share.getFileInformation(normalizedSource)
            val isActuallyDir = fileInfo.standardInformation.isDirectory
            
            if (isActuallyDir && recursive) {
                copyDirectoryRecursive(share, normalizedSource, normalizedTarget)
            } else if (isActuallyDir) {
                // Returning from inside the try skips the success log, and nothing has been
                // created on the share.
                return Result.failure(Exception("Cannot copy directory without recursive flag"))
            } else {
                // A plain file is copied whatever recursive says.
                copyFile(share, normalizedSource, normalizedTarget)
            }
            
            Log.d(TAG, "Copy successful")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Copy failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    private fun copyFile(share: DiskShare, sourcePath: String, targetPath: String) {
        // Opens the source read-only. FILE_SHARE_READ lets other handles read it during the copy.
        val sourceFile = share.openFile(
            sourcePath,
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_OPEN,
            null
        )
        
        // The source is closed even when the target cannot be opened.
        sourceFile.use { src ->
            val targetFile = share.openFile(
                targetPath,
                EnumSet.of(AccessMask.GENERIC_WRITE),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_WRITE),
                SMB2CreateDisposition.FILE_CREATE,
                null
            )
            
            targetFile.use { dst ->
                val buffer = ByteArray(64 * 1024)  // 64KB buffer
                val input = src.inputStream
                val output = dst.outputStream
                
                var bytesRead: Int
                // read returns -1 only at end of stream. Each pass writes exactly bytesRead bytes,
                // so a short final chunk carries no stale buffer data.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
                // Push any buffered data to the server before the file is closed
                output.close()
            }
        }
    }
    
    /**
     * Creates each directory before its contents. Copying "a" to "b", where "a/x/y.txt" exists,
     * runs mkdir "b", then mkdir "b/x", then copies "a/x/y.txt" to "b/x/y.txt".
     */
    private fun copyDirectoryRecursive(share: DiskShare, sourcePath: String, targetPath: String) {
        // Create target directory
        share.mkdir(targetPath)
        
        // Copy contents
        for (fileInfo in share.list(sourcePath)) {
            if (fileInfo.fileName == "." || fileInfo.fileName == "..") continue
            
            val srcItemPath = "$sourcePath/${fileInfo.fileName}"
            val dstItemPath = "$targetPath/${fileInfo.fileName}"
            val isDir = (fileInfo.fileAttributes and 
                FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
            
            // The directory bit decides between recursing and copyFile. Each file goes through
            // copyFile, so an existing target file makes the whole copy fail partway.
            if (isDir) {
                copyDirectoryRecursive(share, srcItemPath, dstItemPath)
            } else {
                copyFile(share, srcItemPath, dstItemPath)
            }
        }
    }
    
    /**
     * Create a directory
     */
    fun createDirectory(connectionId: String, path: String): Result<Unit> {
        val connection = connections[connectionId]
            ?: return Result.failure(Exception("No active connection"))
        
        return try {
            val normalizedPath = if (path.startsWith("/")) path.substring(1) else path
            Log.d(TAG, "Creating directory: $normalizedPath")
            
            // One mkdir call for the normalized path. Any server error, such as an existing name,
            // surfaces as a failure.
            connection.share.mkdir(normalizedPath)
            
            Log.d(TAG, "Directory created")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Create directory failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Get file size
     */
    fun getFileSize(connectionId: String, path: String): Result<Long> {
        val connection = connections[connectionId]
            ?: return Result.failure(Exception("No active connection"))
        
        return try {
            val normalizedPath = if (path.startsWith("/")) path.substring(1) else path
            val fileInfo = connection.share.getFileInformation(normalizedPath)
            // Reports the standard-information end-of-file value in bytes. It is taken from a path
            // query, so no file handle is opened.
            Result.success(fileInfo.standardInformation.endOfFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Open file for reading - returns actual resource objects
     * The caller is responsible for closing the returned file
     */
    fun openFileForRead(params: StreamParams): Result<Pair<File, Long>> {
        return try {
            // Get or create connection
            val connection = connections[params.connectionKey]
                ?: connect(
                    params.connectionKey,
                    params.host,
                    params.port,
                    params.share,
                    params.username,
                    params.password
                ).getOrThrow()
            
            // Open file for reading
            val file = connection.share.openFile(
                params.normalizedPath,
                EnumSet.of(AccessMask.GENERIC_READ),
                null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN,
                EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
            )
            
            // Get file size
            val fileInfo = connection.share.getFileInformation(params.normalizedPath)
            // The size comes from a second request by path, not from the open handle.
            val fileSize = fileInfo.standardInformation.endOfFile
            
            // The caller owns the returned File, while the connection stays in the map for reuse.
            Result.success(Pair(file, fileSize))
        } catch (e: Exception) {
            Log.e(TAG, "Open file for read failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Clear all cached connections
     */
    fun clearAllConnections() {
        Log.d(TAG, "Clearing all connections")
        // Closes each entry, then empties the map. The shared client stays open, so connect can
        // still be used afterwards.
        connections.forEach { (connectionId, conn) ->
            Log.d(TAG, "Closing connection: $connectionId")
            conn.close()
        }
        connections.clear()
    }
    
    /**
     * Close all connections and cleanup
     */
    fun close() {
        // Stored connections are closed before the shared client they were opened through.
        clearAllConnections()
        smbClient.close()
    }
}
