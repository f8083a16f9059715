/*
 * Robolectric tests that drive the keystore plugin through Host on the com.bririto.keystore
 * channel and check the reply maps. They cover write, read, list and delete statuses, tampering
 * with a wrapped file, fallback to file protection under injected faults, argument checks,
 * describe and wireContract, and the debug methods. Those debug methods work only after
 * debuggable() has set the app flag and before Host.launch. The @Before step clears the plugin's
 * static caches, so each launch builds a new vault.
 */
package com.bririto.keystore

import android.content.pm.ApplicationInfo
import com.bririto.bririto.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeystoreChannelTest {
    private val ch = "com.bririto.keystore"
    /**
     * Bytes 0..31. The write accepts 32 bytes, while 16 bytes answers invalid_argument.
     */
    private val dek = ByteArray(32) { it.toByte() }

    @Before
    fun newProcess() {
        // The plugin caches its vault per process; each test is a fresh process.
        for (field in listOf("vault", "faultStore")) {
            // Finds the fields by name through reflection. If either field is renamed,
            // getDeclaredField throws and every test fails during setup.
            BriritoKeystorePlugin::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Adds FLAG_DEBUGGABLE to the application's flags. The tests that need debug hooks call it
     * before Host.launch.
     */
    private fun debuggable() {
        RuntimeEnvironment.getApplication().applicationInfo.flags =
            RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    /**
     * Sends method with args on the plugin channel through Host.ok and returns the reply map.
     */
    private fun Host.ks(method: String, args: Map<String, Any?> = emptyMap()): Map<String, Any?> = ok(ch, method, args)

    private fun Host.write(kid: String, fallback: Boolean = false, bytes: ByteArray = dek, cls: String = "portable") =
        ks("write", mapOf("kid" to kid, "class" to cls, "dek" to bytes, "allowFileFallback" to fallback))

    /**
     * Reads code from the nested error map. The cast throws when the reply carries no error map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.code() = (this["error"] as Map<String, Any?>)["code"]

    @Test
    fun writeReadListDelete() {
        val host = Host.launch()
        val w = host.write("b-2")
        assertEquals("ok", w["status"])
        // With no faults injected, the write is expected to report software protection after a
        // single attempt.
        assertEquals("android.software", w["protection"])
        assertEquals(1, w["attempts"])
        // A second write under an existing kid is refused, not overwritten.
        assertEquals("duplicate", host.write("b-2").code())
        host.write("a_1")
        val r = host.ks("read", mapOf("kid" to "b-2"))
        assertEquals("found", r["status"])
        assertArrayEquals(dek, r["bytes"] as ByteArray)
        // The kids come back sorted: a_1 is listed first although it was written after b-2.
        assertEquals(listOf("a_1", "b-2"), host.ks("list")["kids"])
        assertEquals("deleted", host.ks("delete", mapOf("kid" to "b-2"))["status"])
        assertEquals("notFound", host.ks("read", mapOf("kid" to "b-2"))["status"])
        assertEquals(listOf("a_1"), host.ks("list")["kids"])
    }

    @Test
    fun alteredWrappedFileReadsCorrupted() {
        val host = Host.launch()
        host.write("k1")
        val file = File(host.ks("describe")["vaultDir"] as String, "k1.wrapped")
        // Flips the lowest bit of the file's last byte. The read then fails authentication and
        // answers corrupted with aead_bad_tag.
        val bytes = file.readBytes().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        file.writeBytes(bytes)
        val r = host.ks("read", mapOf("kid" to "k1"))
        assertEquals("corrupted", r["status"])
        assertEquals("aead_bad_tag", r.code())
    }

    @Test
    fun failingKeystoreFallsBackToRawOrLeavesNothing() {
        debuggable()
        val host = Host.launch()
        // A count of -1 keeps the fault for every generate call, so no retry can succeed.
        host.ks("debugInjectFaults", mapOf("op" to "GENERATE", "kind" to "system_error", "count" to -1))
        val w = host.write("fb", fallback = true)
        assertEquals("android.file", w["protection"])
        // The write carries the keystore error that caused the fallback.
        assertEquals("ks_system_error", (w["fallbackReason"] as Map<*, *>)["code"])
        assertEquals("found", host.ks("read", mapOf("kid" to "fb"))["status"])
        // Without allowFileFallback, the same faults make the write fail after three attempts.
        val failed = host.write("nofb")
        assertEquals("failed", failed["status"])
        assertEquals(3, failed["attempts"])
        assertEquals(listOf("fb"), host.ks("list")["kids"])
        // The failed write leaves no file whose name starts with its kid in the vault directory.
        assertFalse(File(host.ks("describe")["vaultDir"] as String).list()!!.any { it.startsWith("nofb") })
    }

    @Test
    fun badArgumentsAnswerInvalidArgument() {
        val host = Host.launch()
        // A kid containing path characters is refused.
        assertEquals("invalid_argument", host.write("../x").code())
        assertEquals("invalid_argument", host.write("k", bytes = ByteArray(16)).code())
        assertEquals("invalid_argument", host.write("k", cls = "cloud").code())
        // Zero attempts shows that the class is checked before any keystore work starts.
        assertEquals(0, host.write("k", cls = "cloud")["attempts"])
    }

    @Test
    fun wireContractAndDescribe() {
        val host = Host.launch()
        assertEquals(Wire.METHODS, host.ks("wireContract")["methods"])
        val d = host.ks("describe")
        // The vault directory is bririto_vault under the app's no-backup files directory.
        assertEquals(File(RuntimeEnvironment.getApplication().noBackupFilesDir, "bririto_vault").path, d["vaultDir"])
        assertEquals(false, d["debugHooks"])
        assertEquals(35, d["sdkInt"])
    }

    @Test
    fun debugMethodsNeedADebuggableBuild() {
        val host = Host.launch()
        for (m in listOf("debugInjectFaults", "debugClearFaults", "debugDeleteAlias")) {
            // Without the debuggable flag, error is the plain string not_debuggable rather than an
            // error map, so code() would not work here.
            assertEquals("not_debuggable", host.ks(m, mapOf("op" to "GET", "kind" to "system_error", "kid" to "k"))["error"])
        }
    }

    @Test
    fun injectedFaultsChangeAnswersUntilCleared() {
        debuggable()
        val host = Host.launch()
        assertEquals(true, host.ks("describe")["debugHooks"])
        host.write("k1")
        val expected = mapOf(
            "system_error" to "ks_system_error",
            "slow_system_error" to "ks_system_error",
            "no_such_field" to "linkage_error",
            "unrecoverable_ks" to "ks_system_error",
        )
        // Injects each fault kind on GET for every call, then expects the read to answer
        // unavailable with the mapped code. The kind is used as the assertion message.
        for ((kind, code) in expected) {
            assertEquals(true, host.ks("debugInjectFaults", mapOf("op" to "GET", "kind" to kind, "count" to -1))["ok"])
            val r = host.ks("read", mapOf("kid" to "k1"))
            assertEquals(kind, "unavailable", r["status"])
            assertEquals(kind, code, r.code())
        }
        host.ks("debugClearFaults")
        assertEquals("found", host.ks("read", mapOf("kid" to "k1"))["status"])
        // Removing only the keystore alias makes the kid read as notFound.
        assertEquals(true, host.ks("debugDeleteAlias", mapOf("kid" to "k1"))["ok"])
        assertEquals("notFound", host.ks("read", mapOf("kid" to "k1"))["status"])
        assertTrue(host.ks("debugDeleteAlias", mapOf("kid" to "a/b"))["error"] == "invalid_argument")
    }
}
