package com.bririto.keystore

import android.os.Build
import android.security.KeyStoreException

/**
 * Extracts a [KeystoreFailure] from a throwable.
 *
 * Only the throwable's own class chain is inspected; its `cause` is not walked.
 *
 * On API 33+ the structured facts of `android.security.KeyStoreException` are read. On older
 * levels the class is only identified by name.
 */
internal object PlatformKeystoreFailures {
    /**
     * Matched against each class name in the chain, so a subclass of this type is recognized too.
     */
    private const val CLASS_NAME = "android.security.KeyStoreException"

    /**
     * The extractor appropriate to [sdkInt]: structured facts where the API exposes them,
     * class-name otherwise.
     */
    fun extractor(sdkInt: Int = Build.VERSION.SDK_INT): (Throwable) -> KeystoreFailure? =
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) ::fromApi33 else ::byClassName

    private fun fromApi33(t: Throwable): KeystoreFailure? {
        // Only this platform type carries the structured facts; any other throwable yields null.
        if (t !is KeyStoreException) return null
        // numericErrorCode and isTransientFailure exist only from API 33.
        return KeystoreFailure(t.numericErrorCode, t.isTransientFailure)
    }

    // A class-name compare along the class chain, so it works on levels where the type's
    // structured accessors are not available.
    private fun byClassName(t: Throwable): KeystoreFailure? {
        var c: Class<*>? = t.javaClass
        while (c != null) {
            // No code is read here and the failure is never reported as transient.
            if (c.name == CLASS_NAME) return KeystoreFailure(null, false)
            c = c.superclass
        }
        return null
    }
}
