// Stand-in for the Android Keystore, a device service: a JCA provider named "AndroidKeyStore" with a
// KeyStore, an AES KeyGenerator taking a KeyGenParameterSpec, a SecretKeyFactory giving a KeyInfo
// (software security level) and the AES/GCM/NoPadding cipher for its keys. Key material never leaves
// it (getEncoded() is null); a failed tag check throws AEADBadTagException caused by
// android.security.KeyStoreException, as the platform does. The start and the tests install it.
package androidkeystore

import android.security.KeyStoreException
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.WeakHashMap
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Android Keystore stand-in") {
    internal val aliasMap = Collections.synchronizedMap(LinkedHashMap<String, KeystoreKey>())

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
        put("SecretKeyFactory.AES", Factory::class.java.name)
        put("Cipher.AES/GCM/NoPadding", Gcm::class.java.name)
    }

    /** A key held inside the store: only its alias, size and purposes are visible. */
    class KeystoreKey internal constructor(val alias: String, val sizeBits: Int, val purposes: Int) : SecretKey {
        override fun getAlgorithm() = "AES"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    class Store : KeyStoreSpi() {
        private val entries get() = current().aliasMap
        /**
         * Both arguments are ignored, while the platform store rejects a non-null stream or
         * password with IllegalArgumentException.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Always null here, while the platform store gives the creation date of a generated key.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Every import is refused here, including through setEntry, while the platform Keystore
         * imports a secret key given with KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are generated inside the store")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are generated inside the store")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the store is not exported")
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            if (s.keySize !in setOf(-1, 128, 192, 256)) throw InvalidAlgorithmParameterException("key size ${s.keySize}")
            spec = s
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val bits = if (s.keySize == -1) 128 else s.keySize
            val material = KeyGenerator.getInstance("AES", "SunJCE").apply { init(bits) }.generateKey()
            // The spec's purposes are stored but never checked by Gcm, and neither are its block
            // modes or paddings. The platform Keystore enforces all of these on each use.
            val key = KeystoreKey(s.keystoreAlias, bits, s.purposes)
            synchronized(MATERIAL) { MATERIAL[key] = material as SecretKeySpec }
            current().aliasMap[s.keystoreAlias] = key
            return key
        }
    }

    class Factory : SecretKeyFactorySpi() {
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey =
            throw UnsupportedOperationException("keys are generated inside the store")
        override fun engineTranslateKey(key: SecretKey?): SecretKey =
            key as? KeystoreKey ?: throw InvalidKeyException("not a keystore key")
        override fun engineGetKeySpec(key: SecretKey?, keySpec: Class<*>?): KeySpec {
            if (keySpec != KeyInfo::class.java) throw java.security.spec.InvalidKeySpecException("$keySpec")
            val k = key as? KeystoreKey ?: throw java.security.spec.InvalidKeySpecException("not a keystore key")
            // Reports fixed values (GCM, no padding, software level, no user authentication)
            // whatever the generating spec asked for. The platform reports what the key was
            // actually generated with.
            return KeyInfo(
                k.alias, false, KeyProperties.ORIGIN_GENERATED, k.sizeBits, null, null, null, k.purposes,
                arrayOf(KeyProperties.ENCRYPTION_PADDING_NONE), arrayOf(), arrayOf(), arrayOf(KeyProperties.BLOCK_MODE_GCM),
                false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
        }
    }

    class Gcm : CipherSpi() {
        private var inner: Cipher? = null

        override fun engineSetMode(mode: String?) = Unit
        override fun engineSetPadding(padding: String?) = Unit
        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = inner!!.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = inner?.iv
        override fun engineGetParameters(): AlgorithmParameters? = inner?.parameters

        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) {
            if (opmode != Cipher.ENCRYPT_MODE) throw InvalidKeyException("decryption needs the IV")
            start(opmode, key, null)
        }

        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Randomized encryption: the store picks the IV, a caller's IV is refused.
            if (opmode == Cipher.ENCRYPT_MODE && params != null) throw InvalidAlgorithmParameterException("Caller-provided IV not permitted")
            if (opmode != Cipher.ENCRYPT_MODE && params !is GCMParameterSpec) throw InvalidAlgorithmParameterException("GCMParameterSpec required")
            start(opmode, key, params as GCMParameterSpec?)
        }

        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)

        private fun start(opmode: Int, key: Key?, params: GCMParameterSpec?) {
            val material = held(key)
            val spec = params ?: GCMParameterSpec(128, ByteArray(12).also { SecureRandom().nextBytes(it) })
            inner = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE").apply { init(opmode, material, spec) }
        }

        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = inner!!.updateAAD(src, offset, len)
        override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int): ByteArray? =
            inner!!.update(input, inputOffset, inputLen)
        override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) =
            inner!!.update(input, inputOffset, inputLen, output, outputOffset)

        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray = verified {
            inner!!.doFinal(input ?: ByteArray(0), inputOffset, inputLen)
        }

        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) = verified {
            inner!!.doFinal(input ?: ByteArray(0), inputOffset, inputLen, output, outputOffset)
        }

        private fun <T> verified(block: () -> T): T = try {
            block()
        } catch (e: AEADBadTagException) {
            throw AEADBadTagException("Signature/MAC verification failed").apply {
                initCause(KeyStoreException(KM_ERROR_VERIFICATION_FAILED, "Signature/MAC verification failed"))
            }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val KM_ERROR_VERIFICATION_FAILED = -30
        private val MATERIAL = WeakHashMap<KeystoreKey, SecretKeySpec>()

        private fun current(): AndroidKeyStoreStandIn =
            Security.getProvider(NAME) as? AndroidKeyStoreStandIn ?: throw IllegalStateException("stand-in not installed")

        private fun held(key: Key?): SecretKeySpec =
            (key as? KeystoreKey)?.let { synchronized(MATERIAL) { MATERIAL[it] } } ?: throw InvalidKeyException("not a keystore key")

        /** Installs a fresh, empty store, as a device would have it. */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
