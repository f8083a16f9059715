package com.bririto.bririto.tls

import java.security.MessageDigest

/**
 * Decides whether a CA certificate is accepted as a trust anchor.
 *
 * Acceptance rule (all must hold):
 *  1. The DER parses strictly as SEQ{ tbsCertificate, signatureAlgorithm, BIT STRING }
 *     with no trailing bytes.
 *  2. TBSCertificate is v1, v2 or v3; unique IDs appear only from v2 on and extensions
 *     only in v3, extension OIDs are unique, and every critical extension is on
 *     ALLOWED_CRITICAL_EXTENSIONS.
 *  3. The outer signatureAlgorithm is on the allowlist and encoded exactly like the TBS
 *     signature field.
 *  4. Signature parameters are absent or NULL, except for RSASSA-PSS, which needs
 *     RSASSA-PSS-params with an allowed hash, MGF1 over the same hash, an optional
 *     non-negative salt length and an optional trailerField of 1.
 *  5. The public key is 2048..8192-bit RSA (positive odd modulus and exponent, exponent
 *     shorter than the modulus) or a prime256v1/secp384r1/secp521r1 EC key with an
 *     uncompressed point.
 */
internal object CaCertificateWhitelist {

    /** SHA-256, SHA-384, SHA-512. */
    private val PSS_HASHES = setOf(
        "2.16.840.1.101.3.4.2.1",
        "2.16.840.1.101.3.4.2.2",
        "2.16.840.1.101.3.4.2.3",
    )

    /** Allowed signatureAlgorithm OIDs. */
    private val ALLOWED_SIGNATURES = setOf(
        "1.2.840.113549.1.1.5",  // sha1WithRSAEncryption
        "1.2.840.113549.1.1.11", // sha256WithRSAEncryption
        "1.2.840.113549.1.1.12", // sha384WithRSAEncryption
        "1.2.840.113549.1.1.13", // sha512WithRSAEncryption
        "1.2.840.113549.1.1.10", // RSASSA-PSS
        "1.2.840.10045.4.3.2",   // ecdsa-with-SHA256
        "1.2.840.10045.4.3.3",   // ecdsa-with-SHA384
        "1.2.840.10045.4.3.4",   // ecdsa-with-SHA512
    )

    /** Extensions that may be marked critical; any other critical extension rejects the certificate. */
    private val ALLOWED_CRITICAL_EXTENSIONS = setOf(
        "2.5.29.19",  // basicConstraints
        "2.5.29.15",  // keyUsage
        "2.5.29.37",  // extKeyUsage
        "2.5.29.17",  // subjectAltName
    )

    private const val RSASSA_PSS = "1.2.840.113549.1.1.10"
    private const val MIN_RSA_BITS = 2048
    private const val MAX_RSA_BITS = 8192

    private const val TAG_BOOLEAN = 1
    private const val TAG_INTEGER = 2
    private const val TAG_BIT_STRING = 3
    private const val TAG_OCTET_STRING = 4
    private const val TAG_OID = 6
    private const val TAG_SEQUENCE = 0x30
    private const val TAG_VERSION = 0xA0    // [0] EXPLICIT Version
    private const val TAG_ISSUER_UID = 0x81 // [1] IMPLICIT BIT STRING
    private const val TAG_SUBJECT_UID = 0x82 // [2] IMPLICIT BIT STRING
    private const val TAG_EXTENSIONS = 0xA3 // [3] EXPLICIT Extensions

    /** Why a certificate was rejected, or OK if it was accepted. */
    enum class Verdict {
        OK,
        UNPARSEABLE,
        KEY_ALGORITHM,
        KEY_ENCODING,
        RSA_KEY_SIZE,
        EC_CURVE,
        SIGNATURE_ALGORITHM,
        CRITICAL_EXTENSION,
    }

    class FilterResult(
        /** Indistinguishable duplicates (same SHA-256) collapsed to one copy. */
        val accepted: List<ByteArray>,
        val total: Int,
        val rejected: Map<Verdict, Int>,
    )

    /**
     * Keeps the certificates in [ders] that pass [check]. Accepted certificates with the
     * same SHA-256 are kept once, ordered by digest hex; rejections are counted per [Verdict].
     */
    fun filter(ders: List<ByteArray>): FilterResult {
        /**
         * Keying by SHA-256 hex collapses identical certificates to one entry. Values come out in
         * digest order, not input order.
         */
        val accepted = sortedMapOf<String, ByteArray>()
        val rejected = mutableMapOf<Verdict, Int>()
        for (der in ders) {
            when (val verdict = check(der)) {
                Verdict.OK -> accepted[sha256Hex(der)] = der
                else -> rejected[verdict] = (rejected[verdict] ?: 0) + 1
            }
        }
        /**
         * total counts every input, duplicates included, so accepted plus the rejection counts can
         * be less than total.
         */
        return FilterResult(accepted.values.toList(), ders.size, rejected)
    }

    /**
     * Every exception from parsing, MalformedDer included, becomes UNPARSEABLE, so a structural
     * fault anywhere outranks every other verdict.
     */
    fun check(der: ByteArray): Verdict = try {
        checkOrThrow(der)
    } catch (e: Exception) {
        Verdict.UNPARSEABLE
    }

    private fun checkOrThrow(der: ByteArray): Verdict {
        val d = Der(der)
        val cert = d.read(0, der.size, TAG_SEQUENCE)
        if (cert.end != der.size) throw MalformedDer("trailing bytes")
        val tbs = d.read(cert.contentStart, cert.end, TAG_SEQUENCE)

        var pos = tbs.contentStart
        // Version is DEFAULT v1, so an absent [0] means 0. The values 0, 1 and 2 stand for v1, v2
        // and v3.
        val version = if (d.peekTag(pos, tbs.end) == TAG_VERSION) {
            val explicit = d.read(pos, tbs.end, TAG_VERSION)
            pos = explicit.end
            d.smallInt(d.read(explicit.contentStart, explicit.end, TAG_INTEGER))
        } else {
            0
        }
        if (version !in 0..2) throw MalformedDer("version")

        // serialNumber
        pos = d.read(pos, tbs.end, TAG_INTEGER).end
        val tbsSigAlg = d.read(pos, tbs.end, TAG_SEQUENCE)
        pos = tbsSigAlg.end
        val sigOid = d.oid(d.read(tbsSigAlg.contentStart, tbsSigAlg.end, TAG_OID))

        // issuer / validity / subject: skipped without looking inside.
        pos = d.read(pos, tbs.end, TAG_SEQUENCE).end
        pos = d.read(pos, tbs.end, TAG_SEQUENCE).end
        pos = d.read(pos, tbs.end, TAG_SEQUENCE).end
        val spki = d.read(pos, tbs.end, TAG_SEQUENCE)
        pos = spki.end

        if (d.peekTag(pos, tbs.end) == TAG_ISSUER_UID) {
            if (version < 1) throw MalformedDer("issuerUID before v2")
            pos = d.read(pos, tbs.end, TAG_ISSUER_UID).end
        }
        if (d.peekTag(pos, tbs.end) == TAG_SUBJECT_UID) {
            if (version < 1) throw MalformedDer("subjectUID before v2")
            pos = d.read(pos, tbs.end, TAG_SUBJECT_UID).end
        }
        val critical = linkedSetOf<String>()
        if (d.peekTag(pos, tbs.end) == TAG_EXTENSIONS) {
            // Encoded version 2 is v3.
            if (version != 2) throw MalformedDer("extensions before v3")
            val explicit = d.read(pos, tbs.end, TAG_EXTENSIONS)
            val listElement = d.read(explicit.contentStart, explicit.end, TAG_SEQUENCE)
            // The [3] wrapper must hold exactly one Extensions SEQUENCE and nothing after it.
            if (listElement.end != explicit.end) throw MalformedDer("extensions wrapper")
            val seen = mutableSetOf<String>()
            var ext = listElement.contentStart
            while (ext < listElement.end) {
                val one = d.read(ext, listElement.end, TAG_SEQUENCE)
                val oid = d.oid(d.read(one.contentStart, one.end, TAG_OID))
                // A repeated extension OID throws and so reports UNPARSEABLE, not
                // CRITICAL_EXTENSION.
                if (!seen.add(oid)) throw MalformedDer("duplicate extension")
                var cursor = d.read(one.contentStart, one.end, TAG_OID).end
                val isCritical = if (d.peekTag(cursor, one.end) == TAG_BOOLEAN) {
                    val boolean = d.read(cursor, one.end, TAG_BOOLEAN)
                    if (boolean.length != 1) throw MalformedDer("boolean")
                    cursor = boolean.end
                    // Any non-zero content byte counts as critical. An explicit FALSE is accepted
                    // and means non-critical.
                    der[boolean.contentStart].toInt() != 0
                } else {
                    false
                }
                // extnValue must be an OCTET STRING and the last element.
                if (d.read(cursor, one.end, TAG_OCTET_STRING).end != one.end) {
                    throw MalformedDer("extension trailing")
                }
                // Critical OIDs are only judged at the end, after the rest of the structure and
                // the key and signature checks have passed.
                if (isCritical) critical += oid
                ext = one.end
            }
            pos = explicit.end
        }
        // Nothing may follow the last optional field inside TBSCertificate.
        if (pos != tbs.end) throw MalformedDer("tbs trailing")

        val outerSigAlg = d.read(tbs.end, cert.end, TAG_SEQUENCE)
        val outerSigOid = d.oid(d.read(outerSigAlg.contentStart, outerSigAlg.end, TAG_OID))
        val signature = d.read(outerSigAlg.end, cert.end, TAG_BIT_STRING)
        if (signature.end != cert.end) throw MalformedDer("cert trailing")

        // Verdicts come in a fixed order: key, then signature algorithm, then critical extensions.
        // A certificate with both a short RSA key and a disallowed signature reports RSA_KEY_SIZE.
        checkPublicKey(d, spki).let { if (it != Verdict.OK) return it }
        if (sigOid != outerSigOid ||
            !d.sameEncoding(tbsSigAlg, outerSigAlg) ||
            sigOid !in ALLOWED_SIGNATURES ||
            !signatureParamsOk(d, tbsSigAlg)
        ) {
            return Verdict.SIGNATURE_ALGORITHM
        }
        return if (critical.all { it in ALLOWED_CRITICAL_EXTENSIONS }) {
            Verdict.OK
        } else {
            Verdict.CRITICAL_EXTENSION
        }
    }

    private fun checkPublicKey(d: Der, spki: Der.Tlv): Verdict {
        val algId = d.read(spki.contentStart, spki.end, TAG_SEQUENCE)
        val algOidTlv = d.read(algId.contentStart, algId.end, TAG_OID)
        val algOid = d.oid(algOidTlv)
        val key = d.read(algId.end, spki.end, TAG_BIT_STRING)
        if (key.end != spki.end) throw MalformedDer("spki trailing")
        return if (algOid == "1.2.840.113549.1.1.1") {
            // The first BIT STRING content byte is the unused-bits count and must be 0.
            if (key.length < 1 || d.byteAt(key.contentStart) != 0) throw MalformedDer("rsa bit string")
            val seq = d.read(key.contentStart + 1, key.end, TAG_SEQUENCE)
            if (seq.end != key.end) throw MalformedDer("rsa bit string trailing")
            val modulus = d.read(seq.contentStart, seq.end, TAG_INTEGER)
            val exponent = d.read(modulus.end, seq.end, TAG_INTEGER)
            if (exponent.end != seq.end) throw MalformedDer("rsa key trailing")
            val bits = d.unsignedBitLength(modulus)
            // The size check runs before the encoding checks, so a 1024-bit key with an even
            // modulus still reports RSA_KEY_SIZE.
            if (bits !in MIN_RSA_BITS..MAX_RSA_BITS) {
                return Verdict.RSA_KEY_SIZE
            }
            val canonical = !d.isNegative(modulus) && !d.isNegative(exponent) &&
                d.isOdd(modulus) && d.isOdd(exponent) &&
                d.unsignedBitLength(exponent) >= 2 &&
                d.unsignedBitLength(exponent) < bits
            if (canonical) Verdict.OK else Verdict.KEY_ENCODING
        } else if (algOid == "1.2.840.10045.2.1") {
            // ecPublicKey parameters must be a named curve OID.
            if (d.peekTag(algOidTlv.end, algId.end) != TAG_OID) return Verdict.EC_CURVE
            val curve = d.read(algOidTlv.end, algId.end, TAG_OID)
            if (curve.end != algId.end) throw MalformedDer("ec alg id trailing")
            val fieldBytes = ALLOWED_CURVES[d.oid(curve)] ?: return Verdict.EC_CURVE
            // Unused-bits octet 0, then an uncompressed point: 0x04 and both coordinates.
            val canonicalPoint = key.length >= 1 && d.byteAt(key.contentStart) == 0
            val encoding = key.contentStart + 1
            // The point length is 1 + 2 × field bytes: 65 for prime256v1, 97 for secp384r1 and 133
            // for secp521r1. The length test runs first, so a key with no point bytes never
            // reaches the 0x04 read.
            val point = canonicalPoint &&
                key.end - encoding == 1 + 2 * fieldBytes &&
                d.byteAt(encoding) == 0x04
            if (point) Verdict.OK else Verdict.KEY_ENCODING
        } else {
            Verdict.KEY_ALGORITHM
        }
    }

    /** prime256v1 / secp384r1 / secp521r1: field size in bytes. */
    private val ALLOWED_CURVES = mapOf(
        "1.2.840.10045.3.1.7" to 32,
        "1.3.132.0.34" to 48,
        "1.3.132.0.35" to 66,
    )

    private fun signatureParamsOk(d: Der, algId: Der.Tlv): Boolean {
        val oid = d.read(algId.contentStart, algId.end, TAG_OID)
        val params = oid.end
        if (d.oid(oid) != RSASSA_PSS) {
            // Parameters must be absent or NULL.
            return params == algId.end || d.isNull(params, algId.end)
        }
        // RSASSA-PSS-params: hashAlgorithm [0] and maskGenAlgorithm [1] are required here,
        // saltLength [2] and trailerField [3] are optional.
        val paramsSeq = d.read(params, algId.end, TAG_SEQUENCE)
        if (paramsSeq.end != algId.end) return false
        val hashWrapper = paramsSeq.contentStart.let {
            // [0] hashAlgorithm is required here, so its DEFAULT of SHA-1 cannot be chosen by
            // omission.
            if (d.peekTag(it, paramsSeq.end) != 0xA0) return false
            d.read(it, paramsSeq.end, 0xA0)
        }
        val hash = hashAlgorithm(d, hashWrapper) ?: return false

        var nextPos = hashWrapper.end
        if (d.peekTag(nextPos, paramsSeq.end) != 0xA1) return false
        val maskWrapper = d.read(nextPos, paramsSeq.end, 0xA1)
        val maskGen = d.read(maskWrapper.contentStart, maskWrapper.end, TAG_SEQUENCE)
        if (maskGen.end != maskWrapper.end) return false
        val mgf = d.read(maskGen.contentStart, maskGen.end, TAG_OID)
        if (d.oid(mgf) != "1.2.840.113549.1.1.8") return false // id-mgf1
        val mgfHashSeq = d.read(mgf.end, maskGen.end, TAG_SEQUENCE)
        // MGF1 must use the same hash as hashAlgorithm, e.g. SHA-256 with MGF1-SHA-256. hash is
        // never null here, and hashOid returns null for unlisted hashes, so an unlisted MGF1 hash
        // never matches.
        if (mgfHashSeq.end != maskGen.end || hashOid(d, mgfHashSeq) != hash) return false
        nextPos = maskWrapper.end

        // [2] saltLength: a non-negative INTEGER filling its wrapper, read through smallInt.
        if (d.peekTag(nextPos, paramsSeq.end) == 0xA2) {
            val wrapper = d.read(nextPos, paramsSeq.end, 0xA2)
            val value = d.read(wrapper.contentStart, wrapper.end, TAG_INTEGER)
            if (value.end != wrapper.end || d.isNegative(value)) return false
            // The result is discarded. If smallInt throws, check reports UNPARSEABLE.
            d.smallInt(value)
            nextPos = wrapper.end
        }
        // [3] trailerField: must be 1 when present.
        if (d.peekTag(nextPos, paramsSeq.end) == 0xA3) {
            val wrapper = d.read(nextPos, paramsSeq.end, 0xA3)
            val value = d.read(wrapper.contentStart, wrapper.end, TAG_INTEGER)
            // 1 is trailerFieldBC, the only trailer value RSASSA-PSS defines.
            if (value.end != wrapper.end || d.smallInt(value) != 1) return false
            nextPos = wrapper.end
        }
        // Nothing else may follow.
        return nextPos == paramsSeq.end
    }

    private fun hashAlgorithm(d: Der, wrapper: Der.Tlv): String? {
        val algId = d.read(wrapper.contentStart, wrapper.end, TAG_SEQUENCE)
        if (algId.end != wrapper.end) return null
        return hashOid(d, algId)
    }

    private fun hashOid(d: Der, algId: Der.Tlv): String? {
        val oid = d.read(algId.contentStart, algId.end, TAG_OID)
        val params = oid.end
        // Hash parameters must be absent or NULL. Anything else gives null, which fails the PSS
        // check.
        if (params != algId.end && !d.isNull(params, algId.end)) return null
        return d.oid(oid).takeIf { it in PSS_HASHES }
    }

    /**
     * Masking with 0xFF stops a negative byte from sign-extending, so byte -1 gives "ff", not
     * "ffffffff".
     */
    private fun sha256Hex(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
