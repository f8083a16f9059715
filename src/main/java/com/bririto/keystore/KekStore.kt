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
 * The key store boundary of the plugin. Holds key-encrypting-key (KEK) handles only.
 */
interface KekStore {
    /** The KEK handle for [alias], or null when absent. */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class, CertificateException::class)
    fun getKey(alias: String): SecretKey?
    /** Generate a fresh KEK of [keySizeBits] for [alias]. */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun generate(alias: String, keySizeBits: Int): SecretKey
    /** Remove the entry for [alias]. */
    fun deleteAlias(alias: String)
    /** The alias inventory of the store. */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun aliases(): List<String>
    /** Where [key] is actually protected. */
    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, InvalidKeySpecException::class)
    fun protectionOf(key: SecretKey): Protection
}
