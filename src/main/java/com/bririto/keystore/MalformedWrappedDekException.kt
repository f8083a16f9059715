package com.bririto.keystore

/** Malformed persisted wrapped-DEK blob; [ErrorClassifier] classifies it as CORRUPTED. */
class MalformedWrappedDekException(message: String) : Exception(message)
