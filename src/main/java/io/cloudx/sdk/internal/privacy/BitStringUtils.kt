package io.cloudx.sdk.internal.privacy

import android.util.Base64

/**
 * Shared base64url-to-bit-string decoding utilities.
 */
internal object BitStringUtils {

    /**
     * Converts a base64url-encoded string to a binary string of '0' and '1' characters.
     */
    fun base64UrlToBits(encoded: String): String {
        // Restores stripped padding to a multiple of 4. For example, length 6 gets "==" and length
        // 8 gets nothing.
        val padded = encoded + "=".repeat((4 - encoded.length % 4) % 4)
        val bytes = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
        // Masking makes the byte unsigned: -1 gives "11111111" and 5 gives "00000101".
        return bytes.joinToString("") { byte ->
            byte.toInt().and(0xFF).toString(2).padStart(8, '0')
        }
    }

    /**
     * Reads a single bit at the given index from a binary string.
     * Returns true if '1', false if '0'. Out-of-range reads return false.
     */
    fun readBit(bits: String, index: Int): Boolean =
        index < bits.length && bits[index] == '1'

    /**
     * Reads [count] bits starting at [offset] and interprets them as an unsigned integer.
     * Returns 0 if the read would exceed the string bounds.
     */
    fun readInt(bits: String, offset: Int, count: Int): Int {
        // Out-of-range reads yield 0, as does a 32-bit value above Int.MAX_VALUE.
        if (offset + count > bits.length) return 0
        return bits.substring(offset, offset + count).toIntOrNull(2) ?: 0
    }
}
