package com.bririto.keystore

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKey

/**
 * Deterministic fault-injection [KekStore] wrapper. Delegates to [delegate] except where a
 * fault is armed for an operation. Counts are deterministic (`count` failures then
 * pass-through, or `count < 0` = always), so there are no timing races.
 */
class FaultInjectingKekStore(private val delegate: KekStore) : KekStore {

    enum class Op { GET, GENERATE, DELETE, ALIASES, PROTECTION }

    /**
     * A positive remaining counts down to 0 and then passes through. A negative value never
     * changes, so every call fails. Zero means disarmed.
     */
    private class Fault(var remaining: Int, val make: () -> Throwable)
    private val faults = LinkedHashMap<Op, Fault>()

    /** Arm [op] to throw [make] for its next [count] calls (then pass through); `count < 0` ⇒ every call. */
    fun inject(op: Op, count: Int, make: () -> Throwable) {
        /**
         * Re-arming replaces any earlier fault for the same op. A count of 0 arms nothing.
         */
        faults[op] = Fault(count, make)
    }

    fun clear() = faults.clear()

    /**
     * Throws before the delegate is reached, so a failed call has no effect on the delegate.
     */
    private fun maybeFail(op: Op) {
        val f = faults[op] ?: return
        if (f.remaining == 0) return
        // make runs on each failing call, so every failure gets a fresh throwable.
        if (f.remaining > 0) f.remaining--
        throw f.make()
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class, CertificateException::class)
    override fun getKey(alias: String): SecretKey? { maybeFail(Op.GET); return delegate.getKey(alias) }
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    override fun generate(alias: String, keySizeBits: Int): SecretKey { maybeFail(Op.GENERATE); return delegate.generate(alias, keySizeBits) }
    override fun deleteAlias(alias: String) { maybeFail(Op.DELETE); delegate.deleteAlias(alias) }
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun aliases(): List<String> { maybeFail(Op.ALIASES); return delegate.aliases() }
    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, InvalidKeySpecException::class)
    override fun protectionOf(key: SecretKey): Protection { maybeFail(Op.PROTECTION); return delegate.protectionOf(key) }
}
