package com.bririto.keystore

import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.NoSuchPaddingException

/**
 * Maps a `get`/`generate` failure, including the causes wrapped inside an opaque
 * `ProviderException`, to a deterministic [Classified]. The whole cause chain is walked
 * because Keystore exceptions nest. The Keystore error-code extraction is injected via
 * [keystoreFailureOf] so this stays testable without the platform.
 */
class ErrorClassifier(
    private val keystoreFailureOf: (Throwable) -> KeystoreFailure? = { null },
) {
    fun classify(t: Throwable): Classified {
        val chain = causeChain(t)
        // Per cause, outermost first, the corruption types are checked before the Keystore
        // failure, so a corruption type nearer the head wins over a deeper Keystore failure.
        for ((idx, c) in chain.withIndex()) {
            when (c) {
                is AEADBadTagException -> return corrupted(ErrorCode.AEAD_BAD_TAG, c)
                is KeyPermanentlyInvalidatedException -> return corrupted(ErrorCode.KEY_INVALIDATED, c)
                is MalformedWrappedDekException -> return corrupted(ErrorCode.BAD_FORMAT, c)
                is UnrecoverableKeyException -> {
                    // If a later cause carries a Keystore failure, classify by that instead
                    // of concluding data-corruption.
                    val wrappedFailure = chain.drop(idx + 1).any { keystoreFailureOf(it) != null }
                    // Skips only this cause; the later cause then returns through the
                    // keystoreFailureOf branch.
                    if (wrappedFailure) continue
                    return corrupted(ErrorCode.UNRECOVERABLE_KEY, c)
                }
            }
            // Keystore-service failures, extracted by the injected function.
            keystoreFailureOf(c)?.let { f ->
                val num = f.numericCode
                // Order matters: codes 6 and 7 are tested before transient, so a transient code 6
                // still maps to NOT_FOUND. A missing code is a system error, never retryable.
                return when {
                    num == null -> Classified(Outcome.UNAVAILABLE, KsError(ErrorCode.KS_SYSTEM_ERROR, null, name(c)))
                    num == KS_ERROR_KEY_DOES_NOT_EXIST -> Classified(Outcome.NOT_FOUND, KsError(ErrorCode.OTHER, num, name(c)))
                    num == KS_ERROR_KEY_CORRUPTED -> Classified(Outcome.CORRUPTED, KsError(ErrorCode.UNRECOVERABLE_KEY, num, name(c)))
                    f.transient -> Classified(Outcome.UNAVAILABLE, KsError(ErrorCode.KS_UNAVAILABLE, num, name(c)))
                    else -> Classified(Outcome.UNAVAILABLE, KsError(ErrorCode.KS_SYSTEM_ERROR, num, name(c)))
                }
            }
        }
        // Runs only when no cause matched above. The first matching cause wins, so an outer
        // IOException beats an inner LinkageError.
        for (c in chain) {
            val code: ErrorCode? = when (c) {
                is LinkageError -> ErrorCode.LINKAGE_ERROR
                is NoSuchAlgorithmException, is NoSuchProviderException, is NoSuchPaddingException ->
                    ErrorCode.NO_SUCH_ALGORITHM
                is IOException -> ErrorCode.IO
                else -> null
            }
            if (code != null) return Classified(Outcome.UNAVAILABLE, KsError(code, null, name(c)))
        }
        // Never empty: the walk always adds t itself first. Only the head picks between
        // KS_SYSTEM_ERROR and OTHER.
        val head = chain.first()
        val code = when (head) {
            is KeyStoreException, is ProviderException, is GeneralSecurityException -> ErrorCode.KS_SYSTEM_ERROR
            else -> ErrorCode.OTHER
        }
        return Classified(Outcome.UNAVAILABLE, KsError(code, null, name(head)))
    }

    private fun corrupted(code: ErrorCode, c: Throwable) =
        Classified(Outcome.CORRUPTED, KsError(code, null, name(c)))

    // Type name only, never a message or stack trace.
    private fun name(c: Throwable) = c.javaClass.simpleName.ifEmpty { "Throwable" }

    // Cycle- and depth-bounded cause walk.
    private fun causeChain(t: Throwable): List<Throwable> {
        val out = ArrayList<Throwable>(4)
        var cur: Throwable? = t
        // The identity check stops self-referencing cause cycles. At most MAX_CHAIN (8) entries
        // are kept, so deeper causes are never classified.
        while (cur != null && out.size < MAX_CHAIN && out.none { it === cur }) {
            out.add(cur); cur = cur.cause
        }
        return out
    }

    companion object {
        const val KS_ERROR_KEY_DOES_NOT_EXIST = 6
        const val KS_ERROR_KEY_CORRUPTED = 7
        private const val MAX_CHAIN = 8
    }
}

/** Re-throw JVM-fatal errors; never swallow them. */
fun Throwable.rethrowIfFatal() { if (this is VirtualMachineError) throw this }
