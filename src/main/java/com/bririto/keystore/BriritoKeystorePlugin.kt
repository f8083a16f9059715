package com.bririto.keystore

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.security.KeyStoreException
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Platform plugin for `com.bririto.keystore`. It is a thin adapter: decode the wire, call the
 * [DekVault], encode the result.
 *
 * Debug-only fault injection is opt-in by `applicationInfo.FLAG_DEBUGGABLE`. The fault store is
 * created only when that flag is set, so a release build never wraps the KEK store, and the three
 * `debug*` methods answer `not_debuggable`.
 */
class BriritoKeystorePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    /**
     * Results must be delivered on the main thread, so the worker posts them through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, Wire.CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The executor and cached vault live in the companion and survive detaching.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown methods are answered at once, on the calling thread, without queuing any work.
        if (call.method !in Wire.METHODS && call.method !in DEBUG_METHODS) {
            result.notImplemented()
            return
        }
        // Every vault method runs off the main thread; the result is posted back to it.
        //
        // `receivedAt` is sampled here, before the executor queues the work, so it is ordered by
        // arrival rather than by when the worker happens to run.
        val ctx = appContext
        val receivedAt = System.nanoTime()
        EXECUTOR.execute {
            val response = try {
                dispatch(ctx, call, receivedAt)
            } catch (t: Throwable) {
                // Anything rethrowIfFatal rethrows ends the worker task without a reply;
                // everything else becomes a typed failure.
                t.rethrowIfFatal()
                unexpected(call.method, t)
            }
            // The reply is posted, never sent from the worker thread.
            main.post { result.success(response) }
        }
    }

    private fun dispatch(ctx: Context, call: MethodCall, receivedAt: Long): Any? {
        val vault = vaultFor(ctx)
        return when (call.method) {
            "write" -> {
                val secretClass = call.argument<String>("class")
                val bytes = call.argument<ByteArray>("dek")
                // A missing dek or a class outside Wire.SECRET_CLASSES fails with INVALID_ARGUMENT
                // before the vault is touched.
                if (secretClass !in Wire.SECRET_CLASSES || bytes == null) {
                    WriteResult.Failed(KsError(ErrorCode.INVALID_ARGUMENT), 0).toWire()
                } else {
                    // A missing kid is passed as "", and only an explicit true enables file
                    // fallback; null means false.
                    vault.write(
                        call.argument<String>("kid") ?: "",
                        bytes,
                        call.argument<Boolean>("allowFileFallback") == true,
                        receivedAt,
                    ).toWire()
                }
            }
            "read" -> vault.read(call.argument<String>("kid") ?: "").toWire()
            "delete" -> vault.delete(call.argument<String>("kid") ?: "").toWire()
            "list" -> vault.list().toWire()
            "wireContract" -> Wire.contract()
            "describe" -> describe(ctx)
            else -> debug(ctx, call)
        }
    }

    /**
     * Maps an exception that escaped `dispatch` to a typed `OTHER` failure in the method's own
     * result shape, so the caller always gets an answer it can act on.
     */
    private fun unexpected(method: String, t: Throwable): Any {
        // Only the simple class name crosses the channel, never the exception message.
        val error = KsError(ErrorCode.OTHER, detail = t.javaClass.simpleName)
        // Methods without a result type get a bare map holding just the error code.
        return when (method) {
            "read" -> ReadResult.Unavailable(error).toWire()
            "write" -> WriteResult.Failed(error, 0).toWire()
            "delete" -> DeleteResult.Failed(error).toWire()
            "list" -> ListResult.Failed(error).toWire()
            else -> mapOf("error" to error.code.wire)
        }
    }

    private fun describe(ctx: Context): Map<String, Any> {
        // The short-circuit skips the feature query below API 28.
        val strongbox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        return mapOf(
            "platform" to "android",
            "sdkInt" to Build.VERSION.SDK_INT,
            // STRONGBOX_KEYSTORE first appeared at API 28.
            "strongBoxAvailable" to strongbox,
            "fileFallbackSupported" to true,
            "vaultDir" to vaultDir(ctx).path,
            "debugHooks" to isDebuggable(ctx),
        )
    }

    // ── debug fault injection ────────────────────────────────────────────────

    private fun debug(ctx: Context, call: MethodCall): Any {
        // Release builds stop here, so faultsFor and its non-null assertion are never reached on
        // them.
        if (!isDebuggable(ctx)) return mapOf("error" to "not_debuggable")
        val faults = faultsFor(ctx)
        return when (call.method) {
            "debugInjectFaults" -> {
                // An unknown or missing op makes valueOf throw, and onMethodCall turns that into a
                // bare error map.
                val op = FaultInjectingKekStore.Op.valueOf(call.argument<String>("op") ?: "")
                val count = call.argument<Int>("count") ?: 1
                val factory: () -> Throwable = when (call.argument<String>("kind")) {
                    "system_error" -> { {
                        ProviderException("Keystore operation failed", KeyStoreException("System error"))
                    } }
                    "slow_system_error" -> { {
                        // This sleep runs on the single worker, so every queued vault call waits
                        // behind it.
                        Thread.sleep(SLOW_FAULT_MS)
                        ProviderException("Keystore operation failed", KeyStoreException("System error"))
                    } }
                    "no_such_field" -> { { NoSuchFieldError("mKeyStore") } }
                    "unrecoverable_ks" -> {
                        // The injected fault carries a genuine platform Keystore exception as its cause.
                        val captured = capturePlatformKeystoreException()
                            ?: return mapOf("error" to "no_platform_cause")
                        val unrecoverable: () -> Throwable = {
                            UnrecoverableKeyException("Failed to obtain information about key").initCause(captured)
                        }
                        unrecoverable
                    }
                    else -> return mapOf("error" to "unknown_kind")
                }
                // Faults are counted per op; count defaults to 1.
                faults.inject(op, count) { factory() }
                mapOf("ok" to true)
            }
            "debugClearFaults" -> {
                faults.clear()
                mapOf("ok" to true)
            }
            "debugDeleteAlias" -> {
                // Deletes a vault KEK's alias directly on the real store, not the fault wrapper, so
                // no injected fault is consumed.
                val kid = call.argument<String>("kid") ?: ""
                if (!DekVault.isValidKid(kid)) return mapOf("error" to "invalid_argument")
                // If kid fails isValidKid, nothing is deleted and invalid_argument is returned.
                AndroidKeystoreKekStore().deleteAlias(DekVault.alias(kid))
                mapOf("ok" to true)
            }
            else -> mapOf("error" to "unknown_method")
        }
    }

    /**
     * Produces a genuine platform Keystore exception: generate an AES key, encrypt 16 bytes with
     * AES-GCM, flip the last byte (part of the tag), decrypt, and return the cause of the resulting
     * [javax.crypto.AEADBadTagException]. Returns null if the decrypt does not fail.
     *
     * The generated alias is deleted on every path.
     */
    private fun capturePlatformKeystoreException(): Throwable? {
        val alias = CAPTURE_ALIAS
        val writer = AndroidKeystoreKekStore()
        try {
            val key = writer.generate(alias, 128)
            val encrypt = Cipher.getInstance("AES/GCM/NoPadding")
            encrypt.init(Cipher.ENCRYPT_MODE, key)
            // Sixteen zero bytes yield 32 output bytes: 16 of ciphertext and a 16-byte tag, so the
            // last byte belongs to the tag.
            val ciphertext = encrypt.doFinal(ByteArray(16))
            ciphertext[ciphertext.size - 1] = (ciphertext[ciphertext.size - 1].toInt() xor 0x01).toByte()
            val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
            // Decrypting needs the IV the encrypt step produced and the same 128-bit tag length.
            decrypt.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encrypt.iv))
            try {
                decrypt.doFinal(ciphertext)
            } catch (bad: AEADBadTagException) {
                // The cause may be null; the caller then answers no_platform_cause.
                return bad.cause
            }
            return null
        } finally {
            // A failed delete is swallowed unless fatal, so it never replaces this function's
            // return value.
            runCatching { writer.deleteAlias(alias) }.onFailure { it.rethrowIfFatal() }
        }
    }

    private fun isDebuggable(ctx: Context): Boolean =
        (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun faultsFor(ctx: Context): FaultInjectingKekStore {
        vaultFor(ctx)
        // Safe only after isDebuggable has passed, because vaultFor sets faultStore only for
        // debuggable builds.
        return faultStore!!
    }

    private fun vaultFor(ctx: Context): DekVault {
        // The cache sits in the companion and is only touched on the single worker, so creation
        // needs no lock.
        vault?.let { return it }
        val kek = AndroidKeystoreKekStore()
        // A release build gets the bare KEK store, with no fault wrapper.
        val store = if (isDebuggable(ctx)) FaultInjectingKekStore(kek).also { faultStore = it } else kek
        return DekVault(
            store,
            AtomicVaultFiles(vaultDir(ctx)),
            ErrorClassifier(PlatformKeystoreFailures.extractor()),
        ).also { vault = it }
    }

    companion object {
        // One worker, so vault operations never interleave.
        private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "bririto-keystore").apply { isDaemon = true }
        }

        /** How long the slow injected fault delays a call. */
        private const val SLOW_FAULT_MS = 1500L

        /**
         * One fixed alias is enough because the single worker never runs two captures at once.
         */
        private const val CAPTURE_ALIAS = "bririto.debug.capture"

        private val DEBUG_METHODS = setOf("debugInjectFaults", "debugClearFaults", "debugDeleteAlias")

        /** Created lazily; the fault store only for a debuggable build. */
        private var vault: DekVault? = null
        /**
         * This stays null on a non-debuggable build.
         */
        private var faultStore: FaultInjectingKekStore? = null

        /**
         * Files under noBackupFilesDir are excluded from Android Auto Backup.
         */
        private fun vaultDir(ctx: Context): File = File(ctx.noBackupFilesDir, AtomicVaultFiles.DIR_NAME)
    }
}
