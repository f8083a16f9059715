/*
 * Seals a data-encryption key under an AES-GCM key-encryption key and frames the result as a
 * self-describing blob. wrap encrypts with the secret id as AAD, then encode prepends the header
 * and IV. unwrap runs parse to check the header and split the IV from the ciphertext, then
 * decrypts with the same AAD. No state is kept between calls; each call builds its own Cipher.
 */
package com.bririto.keystore

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The DEK envelope:
 *
 *   "PKV1" | 0x01 (AES-GCM) | iv_len (12) | iv | ciphertext+tag
 *
 * AAD binds the secret id so a blob copied across slots fails authentication:
 *   "bririto:dek:v1" || 0x00 || id
 */
object WrappedDek {
    private val MAGIC = "PKV1".toByteArray(Charsets.US_ASCII)
    private const val ALG_AES_GCM: Byte = 0x01
    private const val TAG_BITS = 128
    private const val TAG_BYTES = 16
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val IV_LENGTH = 12
    /**
     * With this 6-byte header, the IV sits at offsets 6 to 17 and the ciphertext begins at 18.
     */
    private const val HEADER_LENGTH = 4 + 1 + 1 // magic | alg | iv_len

    fun aad(kid: String): ByteArray =
        "bririto:dek:v1".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00) + kid.toByteArray(Charsets.UTF_8)

    fun encode(iv: ByteArray, ciphertextAndTag: ByteArray): ByteArray {
        require(iv.size == IV_LENGTH) { "iv must be $IV_LENGTH bytes" }
        return MAGIC + byteArrayOf(ALG_AES_GCM, IV_LENGTH.toByte()) + iv + ciphertextAndTag
    }

    class Parsed(val iv: ByteArray, val ciphertextAndTag: ByteArray)

    fun parse(blob: ByteArray): Parsed {
        // header, IV, tag and at least one ciphertext byte
        if (blob.size < HEADER_LENGTH + IV_LENGTH + TAG_BYTES + 1) throw MalformedWrappedDekException("too short")
        if (!blob.copyOfRange(0, 4).contentEquals(MAGIC)) throw MalformedWrappedDekException("magic")
        if (blob[4] != ALG_AES_GCM) throw MalformedWrappedDekException("alg")
        if (blob[5].toInt() != IV_LENGTH) throw MalformedWrappedDekException("iv length")
        return Parsed(
            iv = blob.copyOfRange(HEADER_LENGTH, HEADER_LENGTH + IV_LENGTH),
            ciphertextAndTag = blob.copyOfRange(HEADER_LENGTH + IV_LENGTH, blob.size),
        )
    }

    fun wrap(kek: SecretKey, kid: String, dek: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the provider generates one; it is read back after doFinal and
        // stored in the blob.
        cipher.init(Cipher.ENCRYPT_MODE, kek)
        cipher.updateAAD(aad(kid))
        val ctTag = cipher.doFinal(dek)
        val iv = cipher.iv ?: throw IllegalStateException("cipher produced no IV")
        return encode(iv, ctTag)
    }

    fun unwrap(kek: SecretKey, kid: String, blob: ByteArray): ByteArray =
        unwrap(kek, kid, parse(blob))

    fun unwrap(kek: SecretKey, kid: String, parsed: Parsed): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A wrong kek, a different kid or any altered byte makes doFinal fail tag verification
        // with AEADBadTagException instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, kek, GCMParameterSpec(TAG_BITS, parsed.iv))
        cipher.updateAAD(aad(kid))
        return cipher.doFinal(parsed.ciphertextAndTag)
    }
}
