/*
 * Robolectric tests of DekVault's retry, deadline and cleanup rules, ErrorClassifier's walk
 * through the cause chain, and WrappedDek's envelope checks. @Before calls
 * AndroidKeyStoreStandIn.install() so that every test starts with an empty provider. The vault
 * gets a sleep that records each delay and advances nowMs, and a clock that reports nowMs in
 * nanoseconds. Backoff and budget limits therefore play out instantly and can be asserted exactly.
 * kek wraps the keystore so that tests can inject faults and list the aliases left behind.
 */
package com.bririto.keystore

import androidkeystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class KeystoreRulesTest {
    private val dek = ByteArray(32) { 7 }

    /** In-memory files; [failWrites] makes every write fail after creating the file. */
    private class MemFiles(var failWrites: Boolean = false) : VaultFiles {
        val map = LinkedHashMap<String, ByteArray>()
        override fun exists(name: String) = name in map
        /**
         * Stores the bytes before throwing, so a failed write does leave a file. The vault itself
         * has to remove it.
         */
        override fun writeNew(name: String, bytes: ByteArray) {
            map[name] = bytes
            if (failWrites) throw IOException("disk full")
        }
        /**
         * Reading a name that was never written throws IOException.
         */
        override fun read(name: String) = map[name] ?: throw IOException("missing $name")
        override fun delete(name: String) { map.remove(name) }
        override fun list() = map.keys.toList()
    }

    /**
     * The same store is used by every vault in a test, so injected faults and aliases() see what
     * the vault did.
     */
    private val kek = FaultInjectingKekStore(AndroidKeystoreKekStore())
    private val sleeps = mutableListOf<Long>()
    private var nowMs = 0L

    @Before
    fun device() = AndroidKeyStoreStandIn.install()

    private fun vault(files: VaultFiles) = DekVault(
        kek, files, ErrorClassifier(PlatformKeystoreFailures.extractor()),
        sleep = { sleeps += it; nowMs += it },
        clock = { nowMs * 1_000_000 },
    )

    @Test
    fun retriesWithinTheBudgetThenGivesUp() {
        kek.inject(FaultInjectingKekStore.Op.GENERATE, -1) { ProviderException("down") }
        val fast = vault(MemFiles()).write("k", dek, false, receivedAtNanos = 0)
        assertEquals(3, (fast as WriteResult.Failed).attempts)
        // Three failed attempts with waits of 300 ms and then 1,500 ms between them.
        assertEquals(listOf(0L, 300L, 1_500L).filter { it > 0 }, sleeps)
        // Attempts of 2.5 s (a 256-bit and a 128-bit generate): a third would end past the keystore
        // budget, so it is not started.
        sleeps.clear(); nowMs = 0
        // The fault lambda runs on every generate, so each call itself moves the clock forward by
        // 1,250 ms.
        kek.inject(FaultInjectingKekStore.Op.GENERATE, -1) { nowMs += 1_250; ProviderException("slow") }
        val slow = vault(MemFiles()).write("k", dek, false, receivedAtNanos = 0)
        assertEquals(2, (slow as WriteResult.Failed).attempts)
    }

    @Test
    fun aLateRequestFailsWithTimeoutBeforeTouchingAnything() {
        // Received at 0, with the clock already past HARD_DEADLINE_MS, so the request is over its
        // deadline on arrival.
        nowMs = DekVault.HARD_DEADLINE_MS + 1
        val files = MemFiles()
        // Fallback is allowed and still nothing is tried: the write must fail with TIMEOUT, and no
        // file or alias may exist.
        val r = vault(files).write("k", dek, true, receivedAtNanos = 0)
        assertEquals(ErrorCode.TIMEOUT, (r as WriteResult.Failed).error.code)
        assertTrue(files.map.isEmpty() && kek.aliases().isEmpty())
    }

    @Test
    fun aFailedWriteLeavesNoAliasNorFile() {
        val files = MemFiles(failWrites = true)
        // The alias generated for this write must be deleted along with the partial file, so that
        // IO is the only trace left.
        val r = vault(files).write("k", dek, false, receivedAtNanos = 0)
        assertEquals(ErrorCode.IO, (r as WriteResult.Failed).error.code)
        assertTrue(files.map.toString(), files.map.isEmpty())
        assertEquals(emptyList<String>(), kek.aliases())
    }

    @Test
    fun classifierWalksTheCauseChainInOrder() {
        // The test extractor turns an IllegalStateException's message into a keystore error code
        // and returns null for every other throwable.
        val c = ErrorClassifier { t -> (t as? IllegalStateException)?.message?.let { KeystoreFailure(it.toInt(), false) } }
        // The AEADBadTagException is found one level down, under a ProviderException.
        val badTag = c.classify(ProviderException("x", AEADBadTagException("tag")))
        assertEquals(Outcome.CORRUPTED to ErrorCode.AEAD_BAD_TAG, badTag.outcome to badTag.error.code)
        // A Keystore failure under an UnrecoverableKeyException decides, not the corruption type.
        val missing = c.classify(UnrecoverableKeyException("k").apply { initCause(IllegalStateException("6")) })
        assertEquals(Outcome.NOT_FOUND, missing.outcome)
        val broken = c.classify(UnrecoverableKeyException("k").apply { initCause(IllegalStateException("7")) })
        assertEquals(Outcome.CORRUPTED to ErrorCode.UNRECOVERABLE_KEY, broken.outcome to broken.error.code)
        // Both IO and linkage appear in the chain. The outer IOException decides, while the same
        // NoSuchFieldError under a RuntimeException gives LINKAGE_ERROR.
        assertEquals(ErrorCode.IO, c.classify(IOException("io", NoSuchFieldError("f"))).error.code)
        assertEquals(ErrorCode.LINKAGE_ERROR, c.classify(RuntimeException(NoSuchFieldError("f"))).error.code)
        // A chain that matches no rule ends as OTHER.
        assertEquals(ErrorCode.OTHER, c.classify(RuntimeException("plain")).error.code)
    }

    @Test
    fun wrappedDekEnvelopeIsChecked() {
        val key = AndroidKeystoreKekStore().generate("bririto.test", 256)
        val blob = WrappedDek.wrap(key, "kid", dek)
        assertEquals(dek.toList(), WrappedDek.unwrap(key, "kid", blob).toList())
        fun malformed(b: ByteArray) = try { WrappedDek.parse(b); null } catch (e: MalformedWrappedDekException) { e.message }
        // Cut to a 6-byte header, a 12-byte IV and a 16-byte tag with no ciphertext, the blob is
        // rejected, so parse needs more than 34 bytes.
        assertEquals("too short", malformed(blob.copyOf(6 + 12 + 16)))
        // Byte 0 belongs to the magic, byte 4 holds the algorithm and byte 5 the IV length; each
        // one is checked by parse.
        assertEquals("magic", malformed(blob.copyOf().also { it[0] = 'X'.code.toByte() }))
        assertEquals("alg", malformed(blob.copyOf().also { it[4] = 2 }))
        assertEquals("iv length", malformed(blob.copyOf().also { it[5] = 16 }))
        // The kid is bound as AAD: another kid fails authentication, caused by the platform error.
        val e = try { WrappedDek.unwrap(key, "other", blob); null } catch (e: AEADBadTagException) { e }
        assertTrue(e?.cause is android.security.KeyStoreException)
    }
}
