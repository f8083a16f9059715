package com.bririto.bririto.tls

/** Thrown when DER input is malformed. */
internal class MalformedDer(message: String) : Exception(message)
