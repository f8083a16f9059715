/*
 * Implements the key-encryption-key store on the Android Keystore provider: keys are created,
 * fetched, listed and deleted by alias. Each call loads a fresh KeyStore instance, so no keystore
 * state is kept between calls. protectionOf reads the key's KeyInfo to report whether it is
 * hardware-backed.
 */
package com.bririto.keystore

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Collections
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/** Stores AES-GCM KEKs by alias in the Android Keystore. */
class AndroidKeystoreKekStore : KekStore {

    /**
     * The AndroidKeyStore provider must be loaded before use, and it takes a null parameter rather
     * than a stream or password.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(PROVIDER).apply { load(null) }

    /**
     * Yields null if the alias is absent or names a non-secret entry, because of the safe cast.
     */
    override fun getKey(alias: String): SecretKey? =
        keyStore().getKey(alias, null) as? SecretKey

    override fun generate(alias: String, keySizeBits: Int): SecretKey {
        // Keys can only encrypt and decrypt, in GCM mode with no padding.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(keySizeBits)
            .build()

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(spec)

        // The provider stores the generated key under the alias as part of this call.
        return generator.generateKey()
    }

    override fun deleteAlias(alias: String) {
        keyStore().deleteEntry(alias)
    }

    override fun aliases(): List<String> =
        Collections.list(keyStore().aliases())

    override fun protectionOf(key: SecretKey): Protection {
        val factory = SecretKeyFactory.getInstance(key.algorithm, PROVIDER)
        val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // securityLevel exists only from API 31. Older devices fall back to a yes/no flag that
        // cannot distinguish StrongBox, so hardware keys there report TEE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> Protection.TEE
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> Protection.STRONGBOX
                else -> Protection.SOFTWARE
            }
        } else {
            @Suppress("DEPRECATION")
            if (info.isInsideSecureHardware) Protection.TEE else Protection.SOFTWARE
        }
    }

    companion object {
        const val PROVIDER = "AndroidKeyStore"
    }
}
