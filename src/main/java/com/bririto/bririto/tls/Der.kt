/*
 * Der parses DER-encoded bytes held in one shared buffer. read validates a single tag-length-value
 * header at pos, stays within limit, and returns a Tlv holding only offsets into that buffer.
 * Callers walk nested structures by passing a Tlv's contentStart and end back as the next pos and
 * limit. The other helpers interpret a Tlv's content as small integers, bit lengths, sign and
 * parity, object identifiers, NULL, or byte-equal encodings. Every violation throws MalformedDer.
 */
package com.bririto.bririto.tls

/** Minimal DER (X.690) TLV reader — definite lengths, low tags, unsigned helpers. */
internal class Der(private val bytes: ByteArray) {

    class Tlv(
        val tag: Int,
        /** Offset of tag byte. */
        val start: Int,
        /** Offset of first content byte. */
        val contentStart: Int,
        val length: Int,
    ) {
        val end: Int get() = contentStart + length // exclusive, in bounds
    }

    fun byteAt(i: Int): Int = bytes[i].toInt() and 0xff

    fun sameEncoding(a: Tlv, b: Tlv): Boolean {
        // Compares whole encodings from the tag byte, so tag and length bytes must match too.
        if (a.end - a.start != b.end - b.start) return false
        for (i in 0 until (a.end - a.start)) if (bytes[a.start + i] != bytes[b.start + i]) return false
        return true
    }

    fun isNull(pos: Int, limit: Int): Boolean =
        limit - pos == 2 && byteAt(pos) == 0x05 && byteAt(pos + 1) == 0x00

    /**
     * Empty content counts as negative.
     */
    fun isNegative(tlv: Tlv): Boolean = tlv.length < 1 || (byteAt(tlv.contentStart) and 0x80) != 0
    fun isOdd(tlv: Tlv): Boolean = tlv.length >= 1 && (byteAt(tlv.end - 1) and 1) == 1

    fun peekTag(pos: Int, limit: Int): Int? = if (pos < limit) byteAt(pos) else null

    /** Reads one TLV, requiring [expectedTag]; throws on any violation. */
    @Throws(MalformedDer::class)
    fun read(pos: Int, limit: Int, expectedTag: Int): Tlv {
        // A TLV needs at least a tag byte and one length byte.
        if (limit > bytes.size || pos + 2 > limit) throw MalformedDer("short")
        val tag = byteAt(pos)
        if (tag != expectedTag) throw MalformedDer("tag")
        // Low five bits all set mean a multi-byte tag, which is not supported.
        if (tag and 0x1f == 0x1f) throw MalformedDer("high tag")
        var p = pos + 1
        var len = byteAt(p++)
        if (len and 0x80 != 0) {
            val n = len and 0x7f
            // n == 0 is the indefinite form; more than four length bytes is rejected.
            if (n == 0 || n > 4) throw MalformedDer("length form")
            if (p + n > limit) throw MalformedDer("length bytes")
            var acc = 0L
            repeat(n) { acc = (acc shl 8) or byteAt(p++).toLong() }
            // Long form is only allowed for lengths of 128 or more, so 0x81 0x05 fails here.
            if (acc < 0x80 || acc > Int.MAX_VALUE) throw MalformedDer("non-minimal length")
            len = acc.toInt()
        }
        // Widened to Long so a large len cannot overflow the sum.
        if (p.toLong() + len > limit) throw MalformedDer("overrun")
        return Tlv(tag, pos, p, len)
    }

    @Throws(MalformedDer::class)
    fun smallInt(tlv: Tlv): Int {
        if (tlv.length !in 1..4) throw MalformedDer("int size")
        var v = 0
        // Big-endian, so content 01 00 gives 256.
        for (i in tlv.contentStart until tlv.end) v = (v shl 8) or byteAt(i)
        return v
    }

    /** Bit length of an unsigned integer payload (leading zeros stripped). */
    fun unsignedBitLength(tlv: Tlv): Int {
        var i = tlv.contentStart
        while (i < tlv.end && byteAt(i) == 0) i++
        if (i == tlv.end) return 0
        // Content 00 01 00 skips one zero, leaving (3-1-1-1)*8... i.e. 1*8 + 1 = 9 bits for 256.
        return (tlv.end - i - 1) * 8 + (32 - Integer.numberOfLeadingZeros(byteAt(i)))
    }

    @Throws(MalformedDer::class)
    fun oid(tlv: Tlv): String {
        if (tlv.length == 0) throw MalformedDer("empty oid")
        val arcs = ArrayList<Long>()
        var v = 0L
        var inArc = false
        for (i in tlv.contentStart until tlv.end) {
            val b = byteAt(i)
            // 0x80 opening an arc would be a leading zero subidentifier.
            if (!inArc && b == 0x80) throw MalformedDer("oid padding")
            v = (v shl 7) or (b and 0x7f).toLong()
            // This cap keeps the next shl 7 within a Long.
            if (v > 0x00FFFFFFFFFFFFFFL) throw MalformedDer("oid arc")
            if (b and 0x80 == 0) {
                arcs.add(v); v = 0; inArc = false
            } else {
                inArc = true
            }
        }
        if (inArc) throw MalformedDer("oid truncated")
        // The first subidentifier packs two arcs, so 42 becomes 1.2 and 85 becomes 2.5.
        val first = arcs.removeAt(0)
        val head = when {
            first < 40 -> listOf(0L, first)
            first < 80 -> listOf(1L, first - 40)
            else -> listOf(2L, first - 80)
        }
        return (head + arcs).joinToString(".")
    }
}
