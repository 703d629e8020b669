/*
 * Finds a proof-of-work nonce by trying 0, 1, 2 and so on until the SHA-256 digest of the
 * challenge followed by the nonce's decimal digits starts with the required number of zero hex
 * digits, and returns that nonce as a string.
 */
package com.garrivel.aiyiliang.data.api

import java.security.MessageDigest

/** 纯 Kotlin 求解 SHA-256 工作量证明。 */
object Pow {
    private const val MAX_NONCE = 10_000_000L

    /** 求满足 SHA-256(challenge+nonce) 前 difficulty 位十六进制为 0 的 nonce。 */
    fun solve(challenge: String, difficulty: Int): String {
        // A difficulty of zero or below falls back to 4.
        val diff = if (difficulty <= 0) 4 else difficulty
        val sha = MessageDigest.getInstance("SHA-256")
        // The range is inclusive, so up to 10,000,001 nonces are tried before giving up.
        for (i in 0..MAX_NONCE) {
            val digest = sha.digest((challenge + i).toByteArray(Charsets.UTF_8))
            if (hasLeadingHexZeros(digest, diff)) return i.toString()
        }
        throw IllegalStateException("PoW 计算超时，请重试")
    }

    private fun hasLeadingHexZeros(bytes: ByteArray, digits: Int): Boolean {
        for (i in 0 until digits) {
            // Hex digit i sits in byte i/2, high nibble first; e.g. a digest starting 0x00 0x3f
            // passes for 2 digits and fails at i=2 for 3.
            val byte = bytes[i / 2].toInt() and 0xff
            val nibble = if (i % 2 == 0) (byte shr 4) and 0x0f else byte and 0x0f
            if (nibble != 0) return false
        }
        return true
    }
}
