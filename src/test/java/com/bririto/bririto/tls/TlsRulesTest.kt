/*
 * Tests for three pieces: CaCertificateWhitelist's verdicts on certificates built from raw DER,
 * Der's length and OID checks, and TrustAnchorCollector's choice of source. The private helpers
 * encode bytes by hand: tlv writes a tag and a definite length, and oid, seq, ext and cert are
 * built on top of it. This lets each test change a single field, such as the key size, the
 * signature OID, an extension's criticality or a trailing byte, and check which verdict or
 * MalformedDer message comes back.
 */
package com.bririto.bririto.tls

import com.bririto.bririto.tls.CaCertificateWhitelist.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator

class TlsRulesTest {
    /**
     * Builds tag, definite length, then the joined parts. A length below 0x80 is one byte; below
     * 0x100 it is 0x81 plus one byte; anything larger is 0x82 plus two bytes, so a body must stay
     * under 65536 bytes. Example: a 200-byte body gets the header 04 81 C8, which gives 203 bytes
     * in all.
     */
    private fun tlv(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        val len = body.size
        val header = ByteArrayOutputStream().apply {
            write(tag)
            when {
                len < 0x80 -> write(len)
                len < 0x100 -> { write(0x81); write(len) }
                else -> { write(0x82); write(len shr 8); write(len and 0xff) }
            }
        }.toByteArray()
        return header + body
    }

    private fun seq(vararg p: ByteArray) = tlv(0x30, *p)
    /**
     * Merges the first two arcs as 40·a+b. Each value is then written in base 128, most
     * significant group first, with bit 0x80 set on every group except the last; a zero value
     * becomes a single 0 byte. Example: 840 splits into groups 72 and 6, which are written as 0x86
     * 0x48.
     */
    private fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map { it.toLong() }
        val out = ByteArrayOutputStream()
        (listOf(arcs[0] * 40 + arcs[1]) + arcs.drop(2)).forEach { v ->
            val groups = generateSequence(v) { it shr 7 }.takeWhile { it > 0 }.map { (it and 0x7f).toInt() }.toList().ifEmpty { listOf(0) }
            groups.reversed().forEachIndexed { i, g -> out.write(if (i < groups.size - 1) g or 0x80 else g) }
        }
        return tlv(6, out.toByteArray())
    }

    private fun rsaSpki(bits: Int) = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair().public.encoded

    /**
     * An Extension SEQUENCE holds the OID, then a BOOLEAN TRUE (byte -1, that is 0xFF) only when
     * critical, then an OCTET STRING that wraps an empty SEQUENCE.
     */
    private fun ext(oidText: String, critical: Boolean) =
        seq(oid(oidText), *(if (critical) arrayOf(tlv(1, byteArrayOf(-1))) else emptyArray()), tlv(4, seq()))

    /**
     * The TBS part holds an explicit [0] version INTEGER 2, serial 1, the AlgorithmIdentifier with
     * NULL parameters, empty issuer, validity and subject, and the given SPKI. The [3] extensions
     * are added only when some are passed. The outer signature is a three-byte BIT STRING.
     */
    private fun cert(spki: ByteArray, sig: String = "1.2.840.113549.1.1.11", vararg exts: ByteArray): ByteArray {
        val alg = seq(oid(sig), tlv(5))
        val tbs = seq(tlv(0xA0, tlv(2, byteArrayOf(2))), tlv(2, byteArrayOf(1)), alg, seq(), seq(), seq(), spki,
            *(if (exts.isEmpty()) emptyArray() else arrayOf(tlv(0xA3, seq(*exts)))))
        return seq(tbs, alg, tlv(3, byteArrayOf(0, 1, 2)))
    }

    @Test
    fun whitelistVerdicts() {
        val good = rsaSpki(2048)
        assertEquals(Verdict.OK, CaCertificateWhitelist.check(cert(good, exts = arrayOf(ext("2.5.29.19", true), ext("1.2.3.4", false)))))
        // Both the 1024-bit key and the signature OID are off here; the test expects the key size
        // to be the verdict reported.
        assertEquals(Verdict.RSA_KEY_SIZE, CaCertificateWhitelist.check(cert(rsaSpki(1024), sig = "1.2.840.113549.1.1.4")))
        assertEquals(Verdict.CRITICAL_EXTENSION, CaCertificateWhitelist.check(cert(good, exts = arrayOf(ext("1.2.3.4", true)))))
        assertEquals(Verdict.SIGNATURE_ALGORITHM, CaCertificateWhitelist.check(cert(good, sig = "1.2.840.113549.1.1.4")))
        // A single byte after the outer SEQUENCE makes the whole input unparseable.
        assertEquals(Verdict.UNPARSEABLE, CaCertificateWhitelist.check(cert(good) + byteArrayOf(0)))
        // The same extension OID appearing twice must be rejected as unparseable, even though
        // neither copy is critical.
        assertEquals(Verdict.UNPARSEABLE, CaCertificateWhitelist.check(cert(good, exts = arrayOf(ext("1.2.3.4", false), ext("1.2.3.4", false)))))
        val ec = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        assertEquals(Verdict.OK, CaCertificateWhitelist.check(cert(ec, sig = "1.2.840.10045.4.3.2")))
        val r = CaCertificateWhitelist.filter(listOf(cert(good), cert(good), cert(rsaSpki(1024))))
        // Two identical certificates count as one accepted. total counts every input, and rejected
        // maps each verdict to how often it occurred.
        assertEquals(Triple(1, 3, mapOf(Verdict.RSA_KEY_SIZE to 1)), Triple(r.accepted.size, r.total, r.rejected))
    }

    /**
     * Runs block on a Der over bytes. It gives null when nothing throws, or the MalformedDer
     * message when something does.
     */
    private fun fails(bytes: ByteArray, block: Der.() -> Unit) = try { Der(bytes).block(); null } catch (e: MalformedDer) { e.message }

    @Test
    fun derLengthAndOidRules() {
        assertEquals(200, Der(tlv(4, ByteArray(200))).read(0, 203, 4).length)
        // A length of 1 sent in the 0x81 long form could have been short form, so it is refused.
        assertEquals("non-minimal length", fails(byteArrayOf(4, 0x81.toByte(), 1, 0)) { read(0, 4, 4) })
        assertEquals("overrun", fails(byteArrayOf(4, 5, 0)) { read(0, 3, 4) })
        // 0x80 announces an indefinite length, which is refused as a length form.
        assertEquals("length form", fails(byteArrayOf(4, 0x80.toByte(), 0)) { read(0, 3, 4) })
        // The element's tag is 4 but 5 was asked for.
        assertEquals("tag", fails(byteArrayOf(4, 0)) { read(0, 2, 5) })
        val o = oid("1.2.840.113549.1.1.11")
        assertEquals("1.2.840.113549.1.1.11", Der(o).oid(Der(o).read(0, o.size, 6)))
        // A leading 0x80 group inside an arc is padding.
        assertEquals("oid padding", fails(byteArrayOf(6, 2, 0x80.toByte(), 1)) { oid(read(0, 4, 6)) })
        // The last content byte still has its continuation bit set.
        assertEquals("oid truncated", fails(byteArrayOf(6, 1, 0x81.toByte())) { oid(read(0, 3, 6)) })
    }

    @Test
    fun collectorFallsBackToTheNextSource() {
        val good = cert(rsaSpki(2048))
        // Sources are tried in order until one gives accepted certificates. Each earlier failure
        // is recorded as name:reason: an empty list gives Empty, a thrown exception gives its
        // simple class name, and certificates that are all rejected give AllRejected.
        val r = TrustAnchorCollector.collect(listOf(
            TrustAnchorCollector.Source("empty") { emptyList() },
            TrustAnchorCollector.Source("broken") { throw IllegalStateException() },
            TrustAnchorCollector.Source("bad") { listOf(byteArrayOf(1)) },
            TrustAnchorCollector.Source("good") { listOf(good) },
        ))
        assertEquals("good", r["origin"])
        assertEquals(listOf("empty:Empty", "broken:IllegalStateException", "bad:AllRejected"), r["errors"])
        // When no source succeeds, the reply has origin "none", the collected errors and an empty
        // certs list.
        val none = TrustAnchorCollector.collectReply(listOf(TrustAnchorCollector.Source("x") { emptyList() }))
        assertEquals("none" to listOf("x:Empty"), none["origin"] to none["errors"])
        assertTrue((none["certs"] as List<*>).isEmpty())
    }
}
