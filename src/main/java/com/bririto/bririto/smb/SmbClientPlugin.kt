/*
 * Connects a Flutter method channel to an SMB connection manager and to the shared stream server,
 * answering every Dart call with a map or a channel error. Each handler first checks its required
 * arguments on the calling thread and answers INVALID_ARGS if any is null. Network work then runs
 * in the plugin's IO coroutine scope, and the reply is sent from Dispatchers.Main. File and
 * directory calls name a connection by connectionId, while stream calls name a server by host,
 * port and share. The channel, manager and scope exist from onAttachedToEngine until
 * onDetachedFromEngine, which tears them down.
 */
package com.bririto.bririto.smb

import android.util.Log
import com.bririto.bririto.smb.models.StreamParams
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flutter plugin for SMB/CIFS client operations
 * Provides methods for connecting, listing directories, and streaming files
 */
class SmbClientPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    
    /**
     * CHANNEL_NAME must equal the name the Dart side uses for its MethodChannel, because channels
     * are matched by that string; TAG only labels log lines.
     */
    companion object {
        private const val TAG = "SmbClientPlugin"
        private const val CHANNEL_NAME = "com.bririto.smb_client"
    }
    
    /**
     * lateinit because the binary messenger exists only once the engine attaches; touching channel
     * before onAttachedToEngine would throw.
     */
    private lateinit var channel: MethodChannel
    /**
     * One manager per plugin instance holds every connection opened through "connect"; it is
     * closed on detach.
     */
    private val connectionManager = SmbConnectionManager()
    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling its siblings, and
     * Dispatchers.IO suits the blocking SMB network calls these coroutines make.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Registers this object as the channel's handler and then starts the stream server without
     * waiting on it. The start callback only logs, so attaching finishes whether or not the server
     * comes up.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        
        // Start the stream server eagerly
        SmbStreamServer.getInstance().startWithRetry { success ->
            if (success) {
                Log.d(TAG, "SMB stream server started successfully")
            } else {
                Log.w(TAG, "SMB stream server failed to start, will retry on demand")
            }
        }
        
        Log.d(TAG, "SmbClientPlugin attached to engine")
    }
    
    /**
     * The handler is unregistered first so no new calls reach the handlers. Then in-flight
     * coroutines are cancelled, the manager is closed and the singleton stream server is stopped.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Calls still running are cancelled, so none answers on the detached channel afterwards.
        scope.cancel()
        connectionManager.close()
        
        // Stop the stream server
        SmbStreamServer.getInstance().stopServer()
        
        Log.d(TAG, "SmbClientPlugin detached from engine")
    }
    
    /**
     * Routes by method name; any name not listed answers notImplemented, which the Dart side
     * receives as a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> handleConnect(call, result)
            "disconnect" -> handleDisconnect(call, result)
            "listDirectory" -> handleListDirectory(call, result)
            "testConnection" -> handleTestConnection(call, result)
            "listShares" -> handleListShares(call, result)
            "getStreamUrl" -> handleGetStreamUrl(call, result)
            "getStreamServerStatus" -> handleGetStreamServerStatus(call, result)
            "clearCachedConnections" -> handleClearCachedConnections(call, result)
            "releaseStreamConnection" -> handleReleaseStreamConnection(call, result)
            "restartStreamServer" -> handleRestartStreamServer(call, result)
            "ensureServerHealthy" -> handleEnsureServerHealthy(call, result)
            
            // File operations
            "deleteItem" -> handleDeleteItem(call, result)
            "moveItem" -> handleMoveItem(call, result)
            "copyItem" -> handleCopyItem(call, result)
            "exists" -> handleExists(call, result)
            "createDirectory" -> handleCreateDirectory(call, result)
            
            else -> result.notImplemented()
        }
    }
    
    /**
     * Needs connectionId, host and share; the port defaults to 445, the standard SMB port, and a
     * null username or password is passed on unchanged. On success the same connectionId is echoed
     * back, and a failure becomes a CONNECTION_FAILED channel error carrying the exception
     * message.
     */
    private fun handleConnect(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        val host = call.argument<String>("host")
        val share = call.argument<String>("share")
        
        if (connectionId == null || host == null || share == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        val port = call.argument<Int>("port") ?: 445
        val username = call.argument<String>("username")
        val password = call.argument<String>("password")
        
        // The connect runs off the main thread; the reply switches to Main because Flutter expects
        // Result methods to be called on the platform thread.
        scope.launch {
            val connectResult = connectionManager.connect(
                connectionId, host, port, share, username, password
            )
            
            withContext(Dispatchers.Main) {
                connectResult.fold(
                    onSuccess = {
                        result.success(mapOf(
                            "success" to true,
                            "connectionId" to connectionId
                        ))
                    },
                    onFailure = { error ->
                        result.error("CONNECTION_FAILED", error.message, null)
                    }
                )
            }
        }
    }
    
    /**
     * Runs synchronously on the calling thread with no coroutine, and always answers success once
     * a connectionId is present.
     */
    private fun handleDisconnect(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        if (connectionId == null) {
            result.error("INVALID_ARGS", "Missing connectionId", null)
            return
        }
        
        connectionManager.disconnect(connectionId)
        result.success(mapOf("success" to true))
    }
    
    /**
     * Lists the path through the stored connection; each item is turned into a map with toMap so
     * it can cross the channel, and failures become LIST_FAILED channel errors.
     */
    private fun handleListDirectory(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        val path = call.argument<String>("path")
        
        if (connectionId == null || path == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        scope.launch {
            val listResult = connectionManager.listDirectory(connectionId, path)
            
            withContext(Dispatchers.Main) {
                listResult.fold(
                    onSuccess = { items ->
                        result.success(mapOf(
                            "success" to true,
                            "items" to items.map { it.toMap() }
                        ))
                    },
                    onFailure = { error ->
                        result.error("LIST_FAILED", error.message, null)
                    }
                )
            }
        }
    }
    
    /**
     * Uses no connectionId, so it stores nothing in the manager. Failures are returned as a normal
     * map with success false and the message, so the Dart caller gets no PlatformException.
     */
    private fun handleTestConnection(call: MethodCall, result: MethodChannel.Result) {
        val host = call.argument<String>("host")
        val share = call.argument<String>("share")
        
        if (host == null || share == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        val port = call.argument<Int>("port") ?: 445
        val username = call.argument<String>("username")
        val password = call.argument<String>("password")
        
        scope.launch {
            val testResult = connectionManager.testConnection(host, port, share, username, password)
            
            withContext(Dispatchers.Main) {
                testResult.fold(
                    onSuccess = { serverInfo ->
                        result.success(mapOf(
                            "success" to true,
                            "serverInfo" to serverInfo
                        ))
                    },
                    onFailure = { error ->
                        result.success(mapOf(
                            "success" to false,
                            "error" to error.message
                        ))
                    }
                )
            }
        }
    }
    
    /**
     * Only host is required because shares are listed for the whole server. The port defaults to
     * 445, and failures come back as success false rather than a channel error.
     */
    private fun handleListShares(call: MethodCall, result: MethodChannel.Result) {
        val host = call.argument<String>("host")
        if (host == null) {
            result.error("INVALID_ARGS", "Missing host", null)
            return
        }
        
        val port = call.argument<Int>("port") ?: 445
        val username = call.argument<String>("username")
        val password = call.argument<String>("password")
        
        scope.launch {
            val sharesResult = connectionManager.listShares(host, port, username, password)
            
            withContext(Dispatchers.Main) {
                sharesResult.fold(
                    onSuccess = { shares ->
                        result.success(mapOf(
                            "success" to true,
                            "shares" to shares.map { it.toMap() }
                        ))
                    },
                    onFailure = { error ->
                        result.success(mapOf(
                            "success" to false,
                            "error" to error.message
                        ))
                    }
                )
            }
        }
    }
    
    /**
     * Builds StreamParams from the call and asks the stream server for a URL. The reply is sent
     * from inside the callback rather than from this coroutine scope. A null URL gives success
     * false with a fixed "server not ready" message.
     */
    private fun handleGetStreamUrl(call: MethodCall, result: MethodChannel.Result) {
        val host = call.argument<String>("host")
        val share = call.argument<String>("share")
        val path = call.argument<String>("path")
        
        if (host == null || share == null || path == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        val port = call.argument<Int>("port") ?: 445
        val username = call.argument<String>("username")
        val password = call.argument<String>("password")
        
        val params = StreamParams(host, port, share, path, username, password)
        
        // Async variant; the callback gets null when the server isn't ready
        SmbStreamServer.getInstance().getStreamUrlAsync(params) { url ->
            if (url != null) {
                result.success(mapOf(
                    "success" to true,
                    "url" to url
                ))
            } else {
                result.success(mapOf(
                    "success" to false,
                    "error" to "Failed to create stream URL - server not ready"
                ))
            }
        }
    }
    
    /**
     * Reads three values from the singleton on the calling thread and returns them together:
     * isAlive as isRunning, isReady() and getPort().
     */
    private fun handleGetStreamServerStatus(call: MethodCall, result: MethodChannel.Result) {
        val server = SmbStreamServer.getInstance()
        result.success(mapOf(
            "isRunning" to server.isAlive,
            "isReady" to server.isReady(),
            "port" to server.getPort()
        ))
    }
    
    /**
     * Clears the stream server's cached connections before the manager's, and always answers
     * success.
     */
    private fun handleClearCachedConnections(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "Clearing cached connections...")
        SmbStreamServer.getInstance().clearCachedConnections()
        connectionManager.clearAllConnections()
        Log.d(TAG, "All cached connections cleared")
        result.success(mapOf("success" to true))
    }

    /**
     * Stream connections are found by host, port and share, so no connectionId is needed; the port
     * defaults to 445.
     */
    private fun handleReleaseStreamConnection(call: MethodCall, result: MethodChannel.Result) {
        val host = call.argument<String>("host")
        val share = call.argument<String>("share")
        if (host == null || share == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        val port = call.argument<Int>("port") ?: 445
        // Release on the IO scope, then reply on the main thread.
        scope.launch {
            // Any exception from the release is logged and dropped, so the reply below is always
            // success true.
            try {
                SmbStreamServer.getInstance().releaseConnection(host, port, share)
            } catch (e: Exception) {
                Log.e(TAG, "releaseStreamConnection failed: ${e.message}")
            }
            withContext(Dispatchers.Main) {
                result.success(mapOf("success" to true))
            }
        }
    }

    /**
     * Map a thrown error into a structured `(errorCode, humanReadableMessage)`
     * pair, using substring matching on the lowercased exception text.
     *
     * Codes: `busy`, `notFound`, `permission`, `unknown`.
     */
    private fun classifyFileError(e: Throwable): Pair<String, String> {
        // When the exception has no message, its class's simple name is used instead. Matching
        // works on a lowercased copy, but the original text is what gets returned.
        val raw = e.message ?: e.javaClass.simpleName
        val msg = raw.lowercase()
        // Checks run in this order, so the first group that matches wins. For example,
        // "STATUS_SHARING_VIOLATION" becomes "sharing_violation" and maps to busy, and a message
        // containing both "locked" and "not found" is also busy. "File not found" maps to
        // notFound, "Permission denied" maps to permission, and a message matching none of these
        // is unknown.
        return when {
            msg.contains("sharing_violation") ||
            msg.contains("sharing violation") ||
            msg.contains("delete_pending") ||
            msg.contains("in use") ||
            msg.contains("busy") ||
            msg.contains("locked") -> "busy" to raw

            msg.contains("object_name_not_found") ||
            msg.contains("object_path_not_found") ||
            msg.contains("no_such_file") ||
            msg.contains("not found") -> "notFound" to raw

            msg.contains("access_denied") ||
            msg.contains("permission") -> "permission" to raw

            else -> "unknown" to raw
        }
    }

    /**
     * restartServer runs on the IO scope. A returned port above 0 is treated as success and
     * reported, while 0 or below gives success false with port 0.
     */
    private fun handleRestartStreamServer(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "restartStreamServer called")
        scope.launch {
            val newPort = SmbStreamServer.getInstance().restartServer()
            withContext(Dispatchers.Main) {
                if (newPort > 0) {
                    Log.d(TAG, "Stream server restarted on port $newPort")
                    result.success(mapOf(
                        "success" to true,
                        "port" to newPort
                    ))
                } else {
                    Log.e(TAG, "Failed to restart stream server")
                    result.success(mapOf(
                        "success" to false,
                        "port" to 0
                    ))
                }
            }
        }
    }
    
    /**
     * Runs on the calling thread and passes the server's report map straight to Dart without
     * changing it.
     */
    private fun handleEnsureServerHealthy(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "ensureServerHealthy called")
        val report = SmbStreamServer.getInstance().ensureHealthyReport()
        result.success(report)
    }
    
    /**
     * recursive defaults to true when the argument is absent. Failures are classified, so Dart
     * receives an errorCode (busy, notFound, permission or unknown) along with the raw message.
     */
    private fun handleDeleteItem(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        val path = call.argument<String>("path")
        
        if (connectionId == null || path == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        val recursive = call.argument<Boolean>("recursive") ?: true
        
        scope.launch {
            val deleteResult = connectionManager.deleteItem(connectionId, path, recursive)
            
            withContext(Dispatchers.Main) {
                deleteResult.fold(
                    onSuccess = {
                        result.success(mapOf("success" to true))
                    },
                    onFailure = { error ->
                        val (code, raw) = classifyFileError(error)
                        Log.e(TAG, "Delete error: $raw (code=$code)")
                        result.success(mapOf(
                            "success" to false,
                            "error" to raw,
                            "errorCode" to code
                        ))
                    }
                )
            }
        }
    }
    
    /**
     * Failures return only the exception message, with no errorCode, unlike delete and exists.
     */
    private fun handleMoveItem(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        val sourcePath = call.argument<String>("sourcePath")
        val targetPath = call.argument<String>("targetPath")
        
        if (connectionId == null || sourcePath == null || targetPath == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        scope.launch {
            val moveResult = connectionManager.moveItem(connectionId, sourcePath, targetPath)
            
            withContext(Dispatchers.Main) {
                moveResult.fold(
                    onSuccess = {
                        result.success(mapOf("success" to true))
                    },
                    onFailure = { error ->
                        result.success(mapOf(
                            "success" to false,
                            "error" to error.message
                        ))
                    }
                )
            }
        }
    }
    
    /**
     * recursive defaults to true when the argument is absent. A failure is returned as success
     * false with the message, and no errorCode is added.
     */
    private fun handleCopyItem(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        val sourcePath = call.argument<String>("sourcePath")
        val targetPath = call.argument<String>("targetPath")
        
        if (connectionId == null || sourcePath == null || targetPath == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        val recursive = call.argument<Boolean>("recursive") ?: true
        
        scope.launch {
            val copyResult = connectionManager.copyItem(connectionId, sourcePath, targetPath, recursive)
            
            withContext(Dispatchers.Main) {
                copyResult.fold(
                    onSuccess = {
                        result.success(mapOf("success" to true))
                    },
                    onFailure = { error ->
                        result.success(mapOf(
                            "success" to false,
                            "error" to error.message
                        ))
                    }
                )
            }
        }
    }
    
    /**
     * A successful lookup returns its boolean as exists. A failure that classifies as notFound is
     * turned into success true with exists false, so the caller sees a plain "no" rather than an
     * error.
     */
    private fun handleExists(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        val path = call.argument<String>("path")
        
        if (connectionId == null || path == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        scope.launch {
            val existsResult = connectionManager.exists(connectionId, path)
            
            withContext(Dispatchers.Main) {
                existsResult.fold(
                    onSuccess = { exists ->
                        result.success(mapOf(
                            "success" to true,
                            "exists" to exists
                        ))
                    },
                    onFailure = { error ->
                        // Even when `exists` itself fails, classify so the
                        // Dart side can still tell "not found" from real
                        // errors for this code path too.
                        val (code, raw) = classifyFileError(error)
                        if (code == "notFound") {
                            // Treat not-found as a successful "no"
                            result.success(mapOf(
                                "success" to true,
                                "exists" to false
                            ))
                        } else {
                            // Any other failure keeps its classification, so Dart can tell busy or
                            // permission problems apart from an unknown error.
                            result.success(mapOf(
                                "success" to false,
                                "error" to raw,
                                "errorCode" to code
                            ))
                        }
                    }
                )
            }
        }
    }
    
    /**
     * Creates the directory through the stored connection. A failure returns success false with
     * the exception message and no errorCode.
     */
    private fun handleCreateDirectory(call: MethodCall, result: MethodChannel.Result) {
        val connectionId = call.argument<String>("connectionId")
        val path = call.argument<String>("path")
        
        if (connectionId == null || path == null) {
            result.error("INVALID_ARGS", "Missing required arguments", null)
            return
        }
        
        scope.launch {
            val createResult = connectionManager.createDirectory(connectionId, path)
            
            withContext(Dispatchers.Main) {
                createResult.fold(
                    onSuccess = {
                        result.success(mapOf("success" to true))
                    },
                    onFailure = { error ->
                        result.success(mapOf(
                            "success" to false,
                            "error" to error.message
                        ))
                    }
                )
            }
        }
    }
}
