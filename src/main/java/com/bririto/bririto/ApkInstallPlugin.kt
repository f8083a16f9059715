/*
 * Exposes a method channel through which the Dart side can install an APK update for the running
 * app, ask whether the app may request package installs, and open the settings screen that grants
 * that permission. An install call first checks on the calling thread that an activity is attached
 * and the file exists. A background thread then verifies the archive: same package name, a higher
 * version code, an overlapping signing certificate, and an optional SHA-256 match. It posts back
 * to the main looper, which reports the first failure or starts the system installer through a
 * FileProvider URI. The activity field is set and cleared by the ActivityAware callbacks, so calls
 * made while no activity is attached fail with NO_ACTIVITY or report false.
 */
package com.bririto.bririto

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.LinkedHashSet

class ApkInstallPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    /**
     * The worker thread in installApk posts every reply and the installer launch through this
     * handler, so they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.bririto.apk_install")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "installApk" -> {
                val apkPath = call.argument<String>("apkPath")
                // When absent, the hash comparison in verifyArchive is skipped entirely.
                val expectedSha256 = call.argument<String>("expectedSha256") // optional
                if (apkPath == null) {
                    result.error("INVALID_ARGUMENT", "apkPath is required", null)
                    return
                }
                installApk(apkPath, expectedSha256, result)
            }
            "canRequestPackageInstalls" -> {
                result.success(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // With no activity attached this reports false rather than an error.
                        activity?.packageManager?.canRequestPackageInstalls() ?: false
                    } else {
                        // Before Android O there is no per-app install permission to check, so the
                        // answer is always true.
                        true
                    },
                )
            }
            "requestInstallPermission" -> requestInstallPermission(result)
            else -> result.notImplemented()
        }
    }

    private fun installApk(apkPath: String, expectedSha256: String?, result: Result) {
        try {
            // These checks fail fast before any thread is started.
            val currentActivity = activity ?: run {
                result.error("NO_ACTIVITY", "Activity is not available", null)
                return
            }
            val file = File(apkPath)
            if (!file.exists()) {
                result.error("FILE_NOT_FOUND", "APK file not found: $apkPath", null)
                return
            }
            val pm = currentActivity.packageManager
            val ownPackage = currentActivity.packageName
            // Reading and hashing the whole archive runs off the main thread, and the outcome is
            // posted back through mainHandler.
            Thread {
                try {
                    val errorPair = verifyArchive(pm, ownPackage, apkPath, file, expectedSha256)
                    mainHandler.post {
                        if (errorPair != null) {
                            result.error(errorPair.first, errorPair.second, null)
                            return@post
                        }
                        try {
                            launchInstaller(currentActivity, file)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("INSTALL_ERROR", e.message, null)
                        }
                    }
                } catch (t: Throwable) {
                    // Catches Throwable, so errors that verifyArchive's Exception handler lets
                    // through are still reported to Dart.
                    mainHandler.post { result.error("INSTALL_ERROR", t.message ?: "install failed", null) }
                }
            }.start()
        } catch (e: Exception) {
            // Covers failures before the worker thread runs, such as creating or starting it.
            result.error("INSTALL_ERROR", e.message, null)
        }
    }

    // Returns null when installation may proceed, or an (errorCode, message)
    // pair to report.
    private fun verifyArchive(
        pm: PackageManager,
        ownPackage: String,
        apkPath: String,
        file: File,
        expectedSha256: String?,
    ): Pair<String, String>? {
        // Checks run cheapest first and return the first failure, so the full-file hash is only
        // computed once package, version and signer pass.
        return try {
            val archiveInfo = getArchiveInfo(pm, apkPath)
                ?: return Pair("INSTALL_ERROR", "Unreadable APK archive")

            if (archiveInfo.packageName != ownPackage) {
                return Pair("PACKAGE_MISMATCH", "APK package ${archiveInfo.packageName} != $ownPackage")
            }

            val installed = pm.getPackageInfo(ownPackage, 0)
            val installedVersion = PackageInfoCompat.getLongVersionCode(installed)
            val incomingVersion = PackageInfoCompat.getLongVersionCode(archiveInfo)
            // Equal versions are rejected too: with installed versionCode 10, an archive at 10
            // gives VERSION_ROLLBACK, while 11 passes.
            if (incomingVersion <= installedVersion) {
                return Pair("VERSION_ROLLBACK", "APK versionCode $incomingVersion <= installed $installedVersion")
            }

            if (!signaturesMatch(pm, ownPackage, archiveInfo)) {
                return Pair("SIGNATURE_MISMATCH", "APK signer does not match installed app")
            }

            // Compared ignoring case, so an uppercase hex digest from the caller still matches the
            // lowercase output of sha256Hex.
            if (expectedSha256 != null) {
                val actualSha256 = sha256Hex(file)
                if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                    return Pair("HASH_MISMATCH", "APK sha256 mismatch")
                }
            }
            null
        } catch (e: Exception) {
            Pair("INSTALL_ERROR", e.message ?: "verification failed")
        }
    }

    /**
     * The authority is built from the package name, so getUriForFile throws unless a provider with
     * that authority covers the file's directory; installApk turns that into INSTALL_ERROR.
     */
    private fun launchInstaller(currentActivity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(
            currentActivity,
            "${currentActivity.packageName}.fileprovider",
            file,
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            // setFlags replaces all flags, so it must come before addFlags or the read grant on
            // the URI would be lost.
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        currentActivity.startActivity(installIntent)
    }

    private fun getArchiveInfo(pm: PackageManager, apkPath: String): PackageInfo? {
        // Newer releases return signing info through GET_SIGNING_CERTIFICATES, older ones only
        // through GET_SIGNATURES; certHashesOf reads the matching field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // A null here means the archive could not be parsed, which verifyArchive reports as
        // "Unreadable APK archive".
        val info = pm.getPackageArchiveInfo(apkPath, flags) ?: return null
        // Point the application info at the archive itself.
        info.applicationInfo?.apply {
            sourceDir = apkPath
            publicSourceDir = apkPath
        }
        return info
    }

    /**
     * If either side yields no certificate hashes the result is false, so an archive whose signers
     * cannot be read never passes.
     */
    private fun signaturesMatch(pm: PackageManager, ownPackage: String, archiveInfo: PackageInfo): Boolean {
        val archiveCerts = certHashesOf(archiveInfo)
        if (archiveCerts.isEmpty()) return false
        val installedCerts = certHashesFromInstalled(pm, ownPackage)
        if (installedCerts.isEmpty()) return false
        // Accept any overlap: one matching signer is enough.
        return archiveCerts.any { it in installedCerts }
    }

    /**
     * Any failure reading the installed package gives an empty set, which signaturesMatch treats
     * as a mismatch.
     */
    private fun certHashesFromInstalled(pm: PackageManager, pkg: String): Set<String> {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        return try {
            certHashesOf(pm.getPackageInfo(pkg, flags))
        } catch (e: Exception) {
            emptySet()
        }
    }

    // SHA-256 hashes of the signing certificates: the signing certificate
    // history for a single signer, or all content signers for a
    // multi-signature APK.
    private fun certHashesOf(info: PackageInfo): Set<String> {
        // digest() resets the MessageDigest after each call, so one instance is reused for every
        // certificate; the LinkedHashSet drops duplicate hashes and keeps their order.
        val sha256 = MessageDigest.getInstance("SHA-256")
        val hashes = LinkedHashSet<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            val signingInfo = info.signingInfo ?: return emptySet()
            @Suppress("DEPRECATION")
            val signers = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
            signers?.forEach { sig ->
                sha256.digest(sig.toByteArray()).let { hashes.add(it.toHex()) }
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.forEach { sig ->
                sha256.digest(sig.toByteArray()).let { hashes.add(it.toHex()) }
            }
        }
        return hashes
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            // Reads 64 KiB at a time so the whole APK never sits in memory; read returns -1 at end
            // of stream.
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned, so 0x0a
     * gives "0a", -1 gives "ff", and a 32-byte SHA-256 digest gives 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * A true result only means a settings screen opened, not that the permission was granted.
     */
    private fun requestInstallPermission(result: Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.success(true)
            return
        }
        val currentActivity = activity ?: run {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        // Tried from most to least specific: this app's unknown-sources page, the general
        // unknown-sources list, security settings, then the top-level settings screen.
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${currentActivity.packageName}")
            },
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        // The first intent that starts without throwing answers the call.
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                currentActivity.startActivity(intent)
                result.success(true)
                return
            } catch (e: Exception) {
                // Try next fallback.
            }
        }
        // Reached only when every intent in the list failed to start.
        result.error("PERMISSION_ERROR", "No settings activity available", null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    /**
     * The field stays null until onReattachedToActivityForConfigChanges, so calls arriving in
     * between get NO_ACTIVITY.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }
}
