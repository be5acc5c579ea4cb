/*
 * Verifies Ed25519 signatures with plain BigInteger arithmetic on affine twisted Edwards
 * coordinates, without key generation or signing. verify splits the 64-byte signature into an
 * encoded point R and a little-endian scalar S, decompresses R and the 32-byte public key A,
 * hashes R, A and the message with SHA-512 into k mod l, and accepts when S·B equals R + k·A.
 * Wrong sizes, S at or above l, and encodings that are not curve points return false.
 */
package com.velsano.app.h5runtime

import java.math.BigInteger
import java.security.MessageDigest

internal object H5Ed25519 {
    /**
     * p is 2^255 − 19, the field prime; l is the order of the base point's subgroup.
     */
    private val p = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    private val l = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
    /**
     * Curve constant d = −121665/121666 mod p.
     */
    private val d = BigInteger("-121665").multiply(BigInteger("121666").modInverse(p)).mod(p)
    /**
     * This is a square root of −1 mod p, used by recoverX when the first root candidate is off by
     * that factor.
     */
    private val sqrtM1 = BigInteger.valueOf(2).modPow(p.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), p)
    private val base: Point = run {
        // The base point has y = 4/5 mod p and an even x.
        val by = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(p)).mod(p)
        Point(checkNotNull(recoverX(by, false)) { "Ed25519 base point is invalid" }, by)
    }

    fun verify(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        if (signature.size != 64 || publicKey.size != 32) return false
        val rBytes = signature.copyOfRange(0, 32)
        val s = littleEndianToBig(signature.copyOfRange(32, 64))
        // Rejecting s ≥ l means each valid signature has only one accepted s encoding.
        if (s >= l) return false
        val a = decompress(publicKey) ?: return false
        val r = decompress(rBytes) ?: return false
        // The hash uses R's bytes as given, not a re-encoding of the decoded point.
        val k = littleEndianToBig(sha512(rBytes + publicKey + message)).mod(l)
        // Data-class equality compares the affine x and y, which add always leaves reduced mod p.
        return multiply(s, base) == add(r, multiply(k, a))
    }

    private fun sha512(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(data)

    /**
     * Unified addition for a = −1, also used for doubling: x = (x1y2+x2y1)/(1+d·x1x2·y1y2) and y =
     * (y1y2+x1x2)/(1−d·x1x2·y1y2). Each call does two modular inverses.
     */
    private fun add(left: Point, right: Point): Point {
        val x1y2 = left.x.multiply(right.y).mod(p)
        val x2y1 = right.x.multiply(left.y).mod(p)
        val y1y2 = left.y.multiply(right.y).mod(p)
        val x1x2 = left.x.multiply(right.x).mod(p)
        val dterm = d.multiply(x1x2).multiply(y1y2).mod(p)
        val x = x1y2.add(x2y1).mod(p).multiply(BigInteger.ONE.add(dterm).mod(p).modInverse(p)).mod(p)
        val y = y1y2.add(x1x2).mod(p).multiply(BigInteger.ONE.subtract(dterm).mod(p).modInverse(p)).mod(p)
        return Point(x, y)
    }

    /**
     * Double-and-add from the least significant bit; for example, scalar 5 (binary 101) adds P and
     * 4P. Scalar 0 returns IDENTITY.
     */
    private fun multiply(scalar: BigInteger, point: Point): Point {
        var result = Point.IDENTITY
        var addend = point
        var n = scalar
        while (n.signum() > 0) {
            if (n.testBit(0)) result = add(result, addend)
            addend = add(addend, addend)
            n = n.shiftRight(1)
        }
        return result
    }

    private fun decompress(encoded: ByteArray): Point? {
        if (encoded.size != 32) return null
        val copy = encoded.copyOf()
        // The top bit of the last byte is x's parity, and the other 255 bits are y in
        // little-endian order.
        val sign = ((copy[31].toInt() and 0x80) != 0)
        copy[31] = (copy[31].toInt() and 0x7f).toByte()
        val y = littleEndianToBig(copy)
        if (y >= p) return null
        return Point(recoverX(y, sign) ?: return null, y)
    }

    private fun recoverX(y: BigInteger, signBit: Boolean): BigInteger? {
        val y2 = y.multiply(y).mod(p)
        val u = y2.subtract(BigInteger.ONE).mod(p)
        val v = d.multiply(y2).add(BigInteger.ONE).mod(p)
        if (v.signum() == 0) return null
        val v3 = v.modPow(BigInteger.valueOf(3), p)
        val v7 = v.modPow(BigInteger.valueOf(7), p)
        // The candidate u·v³·(u·v⁷)^((p−5)/8) is a square root of u/v when one exists.
        var x = u.multiply(v3).multiply(u.multiply(v7).mod(p).modPow(p.subtract(BigInteger.valueOf(5)).divide(BigInteger.valueOf(8)), p)).mod(p)
        // If v·x² = −u instead, multiplying by √−1 fixes the root; if neither matches, y is not on
        // the curve.
        if (v.multiply(x.multiply(x).mod(p)).mod(p) != u.mod(p)) {
            x = x.multiply(sqrtM1).mod(p)
            if (v.multiply(x.multiply(x).mod(p)).mod(p) != u.mod(p)) return null
        }
        // x = 0 has no odd counterpart, so a set sign bit is invalid.
        if (x.signum() == 0 && signBit) return null
        return if (x.testBit(0) != signBit) p.subtract(x) else x
    }

    private fun littleEndianToBig(bytes: ByteArray): BigInteger {
        // The bytes are reversed to big-endian and read as a non-negative value.
        val big = ByteArray(bytes.size) { bytes[bytes.size - 1 - it] }
        return BigInteger(1, byteArrayOf(0) + big)
    }

    private data class Point(val x: BigInteger, val y: BigInteger) {
        companion object {
            val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE)
        }
    }
}
