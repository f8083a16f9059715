package com.bririto.keystore

/**
 * A provider failure extracted from the [KekStore] layer, abstracted away from any platform
 * type. [numericCode] is the `KeyStoreException` error code (or null when absent);
 * [transient] marks a retryable failure. This lets [ErrorClassifier] reason about the
 * platform `KeyStoreException` without importing it.
 */
data class KeystoreFailure(val numericCode: Int?, val transient: Boolean)
