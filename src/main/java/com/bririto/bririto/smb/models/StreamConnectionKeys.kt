package com.bririto.bririto.smb.models

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Builds the per-server identity keys: each connection is keyed by
 * (host, port, share, credential identity).
 */
object StreamConnectionKeys {

    /** Keys a share, covering every credential for that share. */
    fun shareKey(host: String, port: Int, share: String): String = "$host:$port/$share"

    /**
     * Keys one connection. Includes a non-reversible credential-identity digest so two
     * credentials for the same share never collide, while keeping the share portion
     * (`shareKey`) as a stable prefix shared across that share's connections.
     */
    fun connectionKey(host: String, port: Int, share: String, username: String?, password: String?): String =
        "${shareKey(host, port, share)}#${identity(username, password)}"

    /** Whether `connectionKey` belongs to `shareKey(host, port, share)` — i.e. same server,
     *  port, and share (any credential). */
    fun belongsToShare(connectionKey: String, host: String, port: Int, share: String): Boolean {
        val shareKey = "${shareKey(host, port, share)}#"
        // The exact length check stops a longer share from matching a shorter share's prefix. For
        // example, share "a#b" gives "h:445/a#b#" plus 16 hex characters, which starts with
        // "h:445/a#" but is 3 characters too long.
        return connectionKey.length == shareKey.length + IDENTITY_HEX_LENGTH && connectionKey.startsWith(shareKey)
    }

    /**
     * HMAC-SHA256 (truncated to 16 hex chars) keyed with a per-process random secret, so the
     * identity cannot be checked against guessed passwords without that key.
     */
    private fun identity(username: String?, password: String?): String {
        val user = username ?: ""
        // A password given without a username is ignored, so (null, "x") and ("", null) get the
        // same identity.
        val pass = if (user.isEmpty() || password == null) "" else password
        val mac = Mac.getInstance("HmacSHA256")
        // The key is new for each process, so identities and connection keys only match within one
        // run.
        mac.init(SecretKeySpec(processKey, "HmacSHA256"))
        // Length-prefix the username so two distinct (user, pass) pairs whose bytes
        // line up split differently can't map to the same identity input.
        val userBytes = user.toByteArray(Charsets.UTF_8)
        mac.update("${userBytes.size}:".toByteArray(Charsets.UTF_8))
        mac.update(userBytes)
        mac.update(pass.toByteArray(Charsets.UTF_8))
        val digest = mac.doFinal()
        val sb = StringBuilder(IDENTITY_HEX_LENGTH)
        // Only the first 8 digest bytes are used, at two hex characters each, which gives
        // IDENTITY_HEX_LENGTH.
        for (i in 0 until 8) {
            val v = digest[i].toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    // A random 256-bit key generated once per process.
    private val processKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * This must stay at twice the 8 bytes taken in identity(), because belongsToShare checks
     * lengths against it.
     */
    const val IDENTITY_HEX_LENGTH = 16
    private val HEX = "0123456789abcdef".toCharArray()
}
