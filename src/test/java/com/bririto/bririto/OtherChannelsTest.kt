package com.bririto.bririto

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class OtherChannelsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val apk = "com.bririto.apk_install"
    private val diag = "com.bririto.app/diagnostics"
    private val ours = Signature("0102030405")

    private fun signed(vararg sigs: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(*sigs)) }

    /** An archive in the cache dir whose package info the package manager reports, as a device parses it. */
    private fun archive(name: String, pkg: String = app.packageName, version: Long = 2, sig: Signature = ours): File {
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(100) { it.toByte() }) }
        val info = PackageInfo().apply { packageName = pkg; longVersionCode = version; signingInfo = signed(sig) }
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, info)
        return file
    }

    @Test
    fun installApkChecksTheArchiveAndStartsTheInstaller() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signed(ours)
        val host = Host.launch()
        fun install(file: File, sha: String? = null) = host.call(apk, "installApk", mapOf("apkPath" to file.path, "expectedSha256" to sha))
        assertEquals("INVALID_ARGUMENT", host.call(apk, "installApk", emptyMap<String, Any>()).code)
        assertEquals("FILE_NOT_FOUND", install(File(app.cacheDir, "none.apk")).code)
        assertEquals("PACKAGE_MISMATCH", install(archive("other.apk", pkg = "com.other")).code)
        assertEquals("VERSION_ROLLBACK", install(archive("old.apk", version = 1)).code)
        assertEquals("SIGNATURE_MISMATCH", install(archive("evil.apk", sig = Signature("0909"))).code)
        val good = archive("good.apk")
        assertEquals("HASH_MISMATCH", install(good, "00".repeat(32)).code)
        val sha = MessageDigest.getInstance("SHA-256").digest(good.readBytes()).joinToString("") { "%02X".format(it) }
        assertEquals(true, install(good, sha).value)
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.bririto.bririto.fileprovider/cache/good.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(good.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })

        // The engine goes with its activity: its plugins are detached and no longer answer.
        host.controller.pause().stop().destroy()
        assertEquals("notImplemented", host.call(apk, "installApk", mapOf("apkPath" to good.path)).kind)
    }

    @Test
    fun installPermissionQueriesAndSettings() {
        val host = Host.launch()
        assertEquals(false, host.ok<Boolean>(apk, "canRequestPackageInstalls"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, host.ok<Boolean>(apk, "canRequestPackageInstalls"))
        assertEquals(true, host.ok<Boolean>(apk, "requestInstallPermission"))
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:${app.packageName}", opened.dataString)
    }

    @Test
    fun engineEnvironmentAnswersTheFullMap() {
        val env = Host.launch().ok<Map<String, Any?>>(diag, "getEngineEnvironment")
        assertEquals(setOf("supportedAbis", "supported32BitAbis", "supported64BitAbis", "activeAbi", "is64Bit", "sdkInt",
            "fontSource", "cjkFonts"), env.keys)
        assertTrue(env.toString(), (env["supportedAbis"] as List<*>).isNotEmpty())
        assertEquals(35, env["sdkInt"])
        assertTrue(env["cjkFonts"] is List<*>)
    }

    private fun gzip(text: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(text.toByteArray()) } }.toByteArray()

    @Test
    fun exitHistoryAndTraces() {
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        val anr = "head\n----- pid 11 at now -----\nmain waiting\n----- end 11 -----\n----- pid 12 at now -----\nother\n"
        fun exit(ts: Long, reason: Int, pid: Int, trace: ByteArray?) = am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setTimestamp(ts).setReason(reason).setPid(pid).setProcessName(app.packageName).setImportance(100)
            .apply { if (trace != null) setTraceInputStream(trace.inputStream()) }.build())
        exit(1000, ApplicationExitInfo.REASON_ANR, 11, gzip(anr))
        exit(2000, ApplicationExitInfo.REASON_ANR, 99, anr.toByteArray())
        exit(3000, ApplicationExitInfo.REASON_CRASH_NATIVE, 13, ByteArray(50) { 7 })
        val host = Host.launch()
        @Suppress("UNCHECKED_CAST")
        val entries = host.ok<Map<String, Any?>>(diag, "getExitHistory", emptyMap<String, Any>())["entries"] as List<Map<String, Any?>>
        assertEquals(setOf("ANR", "CRASH_NATIVE"), entries.map { it["reasonName"] }.toSet())
        fun trace(ts: Long, reason: Int, max: Int = 1 shl 20) =
            host.ok<Map<String, Any?>>(diag, "getExitTrace", mapOf("timestampMs" to ts, "reason" to reason, "maxBytes" to max))
        val own = trace(1000, ApplicationExitInfo.REASON_ANR)
        assertEquals("----- pid 11 at now -----\nmain waiting\n----- end 11 -----\n", String(own["bytes"] as ByteArray))
        assertEquals(false to "anr_text", own["truncated"] to own["traceFormat"])
        val none = trace(2000, ApplicationExitInfo.REASON_ANR, max = 10)
        assertEquals(true, none["truncated"])
        assertTrue((none["bytes"] as ByteArray).size <= 10)
        val tomb = trace(3000, ApplicationExitInfo.REASON_CRASH_NATIVE, max = 20)
        assertEquals("tombstone_pb" to true, tomb["traceFormat"] to tomb["truncated"])
        assertArrayEquals(ByteArray(20) { 7 }, tomb["bytes"] as ByteArray)
        assertEquals(false, trace(4000, ApplicationExitInfo.REASON_ANR)["found"])
    }

    @Test
    fun availableBytesNeedsAnAbsolutePath() {
        val host = Host.launch()
        val storage = "com.bririto.app/storage"
        // The volume as the device presents it.
        ShadowStatFs.registerStats(app.filesDir, 100, 50, 40)
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, host.ok<Long>(storage, "availableBytes", mapOf("path" to app.filesDir.path)))
        assertEquals("bad_args", host.call(storage, "availableBytes", mapOf("path" to "relative")).code)
        assertEquals("bad_args", host.call(storage, "availableBytes", mapOf("path" to "")).code)
    }

    @Test
    fun trustAnchorsAnswerFromTheFirstWorkingSource() {
        val r = Host.launch().ok<Map<String, Any?>>("com.bririto.app/truststore", "getTrustAnchors")
        assertEquals("trustManager", r["origin"])
        assertTrue((r["certs"] as List<*>).isNotEmpty())
        assertTrue((r["total"] as Int) >= (r["certs"] as List<*>).size)
        assertTrue(r["rejected"] is Map<*, *> && r["errors"] == emptyList<String>())
    }
}
